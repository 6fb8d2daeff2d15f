/*
 * Checked exception that carries the iteration token extracted before a response failed; the token
 * is in both the message and the getter.
 */
package com.solrafen.aura.usage.rest;

public class InvalidJsonResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String m_IterationToken;

    public InvalidJsonResponseException(String p_IterationToken, Throwable p_Cause) {
        // Message takes the form extracted iteration token [abc]; a null token prints as [null].
        super("extracted iteration token [" + p_IterationToken + "]", p_Cause);
        m_IterationToken = p_IterationToken;
    }

    public String getIterationToken() {
        return m_IterationToken;
    }

}
