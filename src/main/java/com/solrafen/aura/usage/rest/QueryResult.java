package com.solrafen.aura.usage.rest;

public class QueryResult {

    String m_IterationToken;

    /**
     * Zero until set. Kept apart from the count of results returned in this response.
     */
    long m_RemainingResultCount;

    /**
     * Count of results in this response only. Zero until set.
     */
    long m_ResultCount;

    /**
     * Get actual iteration token.
     *
     * @return
     *      Iteration token.
     */
    public String getIterationToken() {
        return m_IterationToken;
    }

    /**
     * Set actual iteration token.
     *
     * @param p_IterationToken
     *      Iteration token.
     */
    public void setIterationToken(String p_IterationToken) {
        m_IterationToken = p_IterationToken;
    }

    /**
     * Get actual result count that remaining in query.
     *
     * @return
     *      Result count in query.
     */
    public long getRemainingResultCount() {
        return m_RemainingResultCount;
    }

    /**
     * Set actual result count that remaining in query.
     *
     * @param p_RemainingResultCount
     *      Result count in query.
     */
    public void setRemainingResultCount(long p_RemainingResultCount) {
        m_RemainingResultCount = p_RemainingResultCount;
    }

    /**
     * Get actual result count returned in response.
     *
     * @return
     *      Result count in response.
     */
    public long getResultCount() {
        return m_ResultCount;
    }

    /**
     * Set actual result count returned in response.
     *
     * @param p_ResultCount
     *      Result count in response.
     */
    public void setResultCount(long p_ResultCount) {
        m_ResultCount = p_ResultCount;
    }


}
