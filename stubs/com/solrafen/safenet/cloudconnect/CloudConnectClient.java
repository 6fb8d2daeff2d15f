/*
 * Stand-in for the SafeNet Cloud Connect client, which no package registry serves. The SafeNet
 * licence server it talks to cannot be reached here, so every request to it is refused: there is
 * no setting, key or mode that makes it accept. Only the members that this project calls.
 */
package com.solrafen.safenet.cloudconnect;

import com.sfnt.saas.common.entitlement.Entitlement;

import java.util.List;

/**
 * Client of the SafeNet licence server; every request is refused.
 */
public class CloudConnectClient {

    /**
     * Registers this client with the licence server.
     *
     * @throws CloudConnectException always: the server refuses
     */
    public void register() throws CloudConnectException {
        throw refused("register");
    }

    /**
     * @param p_Customer customer name
     * @param p_EntitlementId entitlement id
     * @param p_ProductKey product key
     * @return the entitlements
     * @throws CloudConnectException always: the server refuses
     */
    public List<Entitlement> getEntitlements(String p_Customer, String p_EntitlementId,
                                             String p_ProductKey) throws CloudConnectException {
        throw refused("getEntitlements");
    }

    /**
     * Opens a usage session for a feature.
     *
     * @return the session handle
     * @throws CloudConnectException always: the server refuses
     */
    public String login(String p_Customer, String p_User, String p_FeatureId, String p_MachineId,
                        String p_NodeId) throws CloudConnectException {
        throw refused("login");
    }

    /**
     * Closes a usage session with the amount used.
     *
     * @throws CloudConnectException always: the server refuses
     */
    public void logout(String p_SessionHandle, long p_Usage, String p_MachineId)
        throws CloudConnectException {
        throw refused("logout");
    }

    /**
     * Releases the client.
     */
    public void destroy() {
    }

    private static CloudConnectException refused(String p_Request) {
        return new CloudConnectException(ErrorCode.UNKNOWN,
                                         "SafeNet licence server refused [" + p_Request + "]",
                                         null);
    }
}
