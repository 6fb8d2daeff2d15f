/*
 * Holds a numeric error code, a reason and a user-facing message, with getters, setters and a
 * bracketed text rendering of all three.
 */
package com.solrafen.aura.usage.rest;

public class Error {

    private long m_Code;
    private String m_Reason;
    private String m_UserMessage;

    public long getCode() {
        return m_Code;
    }

    public void setCode(long p_Code) {
        m_Code = p_Code;
    }

    public String getReason() {
        return m_Reason;
    }

    public void setReason(String p_Reason) {
        m_Reason = p_Reason;
    }

    public String getUserMessage() {
        return m_UserMessage;
    }

    public void setUserMessage(String p_UserMessage) {
        m_UserMessage = p_UserMessage;
    }

    @Override
    public String toString() {
        // Null reason or message fields print as null inside their brackets, so a fresh instance
        // renders as code [0] reason [null] message [null].
        return  "code [" + m_Code + "]"
                + " reason ["+ m_Reason + "]"
                + " message ["+ m_UserMessage + "]";
    }

}
