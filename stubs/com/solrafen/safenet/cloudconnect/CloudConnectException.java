/*
 * Stand-in for the SafeNet Cloud Connect client's exception, which no package registry serves.
 */
package com.solrafen.safenet.cloudconnect;

/**
 * A request to the licence server failed.
 */
public class CloudConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param p_ErrorCode kind of failure
     * @param p_Message message
     * @param p_Cause cause, may be null
     */
    public CloudConnectException(ErrorCode p_ErrorCode, String p_Message, Throwable p_Cause) {
        super(p_ErrorCode + ": " + p_Message, p_Cause);
    }
}
