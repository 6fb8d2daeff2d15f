package com.solrafen.aura.usage.rest;

/**
 * The common interface for the filter used in the session requests.
 */
public interface SessionFilter {
    /**
     * Serialized as "iteration_token" under the collector's snake_case naming strategy.
     */
    public void setIterationToken(String p_IterationToken);
}
