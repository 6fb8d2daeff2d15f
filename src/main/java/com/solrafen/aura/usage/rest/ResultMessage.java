package com.solrafen.aura.usage.rest;

/**
 * Base class for the message that have server results: either a response, or an error.
 */
public class ResultMessage {
    /**
     * A non-null error makes the collector abort the run before reading results.
     */
    private Error m_Error;

    public Error getError() {
        return m_Error;
    }

    public void setError(Error p_Error) {
        m_Error = p_Error;
    }
}
