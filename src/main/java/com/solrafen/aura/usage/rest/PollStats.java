/*
 * Collects timing and session counts for polls against one host. startPoll records the sequence,
 * bumps the poll count and stamps the start time; endPoll stamps the end; the inc methods count
 * sessions in between. reset clears the timestamps and session counts but keeps the host, poll
 * count, sequence and continue flag, so the poll count spans polls while the rest covers one poll.
 * toString joins the poll info, duration and session counts into one line for logging.
 */
package com.solrafen.aura.usage.rest;

/**
 * collection of poll results and metrics
 */
class PollStats {

    private int m_SessionsActive;
    private int m_SessionsCompleted;

    private boolean m_ContinuePolling;

    private String m_Host;
    private int m_PollCount;
    private long m_PollSequence;

    private long m_StartTs;
    private long m_EndTs;

    public PollStats() {
    }

    public PollStats(String p_Host) {
        m_Host = p_Host;
    }

    public void startPoll(long p_PollSequence) {
        m_PollSequence = p_PollSequence;
        // Only reset leaves this counter alone, so it counts every startPoll made on this
        // instance.
        m_PollCount++;
        m_StartTs = System.currentTimeMillis();
    }

    public void endPoll() {
        m_EndTs = System.currentTimeMillis();
    }

    public void reset() {
        m_StartTs = 0;
        m_EndTs = 0;
        m_SessionsActive = 0;
        m_SessionsCompleted = 0;
    }

    @Override
    public String toString() {
        return getPollInfo() + " " + getDurationStats()
                + " " + getSessionStats();
    }

    public String getPollInfo() {
        // Renders host, sequence, poll count and continue flag separated by slashes, e.g. poll
        // h/#/b/m=hostA/7/3/y.
        return "poll h/#/b/m" + "=" + m_Host + "/" + m_PollSequence + "/" + m_PollCount + "/"
                + (m_ContinuePolling ? "y" : "n");
    }

    public String getDurationStats() {
        // %3d pads to at least three characters, so a 42 ms poll prints as " 42ms".
        return "duration t" + "=" + String.format("%3dms", getDuration());
    }

    public String getSessionStats() {
        return "sessions a/c" + "=" + m_SessionsActive + "/" + m_SessionsCompleted;
    }

    public long getDuration() {
        // Gives 0 while endPoll has not run since startPoll or reset, because end is then not
        // later than start; start 1000 and end 1250 give 250.
        if (m_EndTs > m_StartTs)
            return m_EndTs - m_StartTs;
        else
            return 0;
    }

    public int getSessionsActive() {
        return m_SessionsActive;
    }

    public int getSessionsCompleted() {
        return m_SessionsCompleted;
    }

    public boolean continuePolling() {
        return m_ContinuePolling;
    }

    public String getHost() {
        return m_Host;
    }

    public int getPollCount() {
        return m_PollCount;
    }

    public long getPollSequence() {
        return m_PollSequence;
    }

    public long getStartTs() {
        return m_StartTs;
    }

    public long getEndTs() {
        return m_EndTs;
    }

    public void setContinuePolling(boolean p_Continue) {
        m_ContinuePolling = p_Continue;
    }

    public void incSessionsActive() {
        m_SessionsActive++;
    }

    public void incSessionsCompleted() {
        m_SessionsCompleted++;
    }

}
