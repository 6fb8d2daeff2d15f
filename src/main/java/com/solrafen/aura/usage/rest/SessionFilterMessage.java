package com.solrafen.aura.usage.rest;

/**
 * POJO wrapping the session filter for requests to the REST API.
 */
public class SessionFilterMessage {
    
    /**
     * Serialized as "session_filter"; left out of the JSON when null under NON_NULL inclusion.
     */
    SessionFilter m_SessionFilter;

    public SessionFilter getSessionFilter() {
        return m_SessionFilter;
    }

    public void setSessionFilter(final SessionFilter p_SessionFilter) {
        m_SessionFilter = p_SessionFilter;
    }
}
