package com.solrafen.aura.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Configuration of a target node.
 */
public class NodeConfig {

    private final String m_Host;
    private final int m_Port;
    private final boolean m_HttpsEnabled;
    private final String m_User;
    private final String m_Password;

    // Internal: session iteration token
    private String m_SessionIterationToken;

    public NodeConfig(
        String p_Host,
        int p_Port) {
        // Plain http with no credentials.
        this(p_Host, p_Port, null, null, false);
    }

    public NodeConfig(
        String p_Host,
        int p_Port,
        String p_User,
        String p_Password,
        boolean p_HttpsEnabled) {
        m_Host = p_Host;
        m_Port = p_Port;
        m_User = p_User;
        m_Password = p_Password;
        m_HttpsEnabled = p_HttpsEnabled;
    }

    public String getHost() {
        return m_Host;
    }

    public int getPort() {
        return m_Port;
    }

    public String getUser() {
        return m_User;
    }

    public String getPassword() {
        return m_Password;
    }

    public boolean isHttpsEnabled() {
        return m_HttpsEnabled;
    }

    @Override
    public String toString() {
        // The password is never included, and the user part appears only when a user is set.
        return "uri [" + createBaseUriInternal(m_Host) +
               (m_User == null ?
                "" :
                "] user [" + m_User) +
               "]";
    }

    public String getBaseUri() {
        // Uses the host string unchanged, without the IPv6 bracketing applied to InetAddress
        // arguments.
        return createBaseUriInternal(m_Host);
    }

    public String getBaseUri(String p_IpAddress) {
        try {
            return getBaseUri(InetAddress.getByName(p_IpAddress));
        } catch(UnknownHostException ex) {
            return createBaseUriInternal(p_IpAddress);
        }
    }

    public String getBaseUri(InetAddress p_IpAddress) {
        return createBaseUriInternal(escapeAddress(p_IpAddress));
    }

    private String createBaseUriInternal(
        String p_IpAddress) {
        return (isHttpsEnabled() ? "https://" : "http://") +
               p_IpAddress +
               ":" +
               getPort();
    }


    private String escapeAddress(
        InetAddress p_Addr) {
        // IPv6 addresses need brackets so their colons are not read as the port separator.
        if(p_Addr instanceof Inet6Address) {
            return "[" + p_Addr.getHostAddress() + "]";
        }
        return p_Addr.getHostAddress();
    }

    /**
     * The only mutable field; it can be changed at any time after construction.
     */
    public void setSessionIterationToken(String p_SessionIterationToken) {
        m_SessionIterationToken = p_SessionIterationToken;
    }

    public String getSessionIterationToken() {
        return m_SessionIterationToken;
    }

}
