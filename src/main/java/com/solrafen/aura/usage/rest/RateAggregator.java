/*
 * Sums session rates and transferred bytes over one poll and turns them into workload rates. start
 * resets the sums, stamps the clock and takes the WorkloadData. aggregate is called once per
 * session. finish writes the rates to the WorkloadData and keeps this poll's ongoing bytes and
 * timestamp. The instance has to be reused across polls because duration and effective rate depend
 * on the previous poll's values, so the first finish reports both as 0.
 */
package com.solrafen.aura.usage.rest;

import com.solrafen.aura.model.WorkloadData;
import com.castify.common.util.clock.Clock;
import com.google.inject.Inject;

/**
 * simple rate aggregator to be reused across polls...
 */
public class RateAggregator {

    private final Clock m_Clock;

    private long m_TargetRate;
    private long m_MinRate;
    private long m_Bytes;
    private long m_BytesOngoingSessions;

    private long m_PreviousBytesOngoingSessions;

    private long m_Ts;
    private long m_PreviousTs = Long.MIN_VALUE;         // no previous poll yet

    private WorkloadData m_WorkloadData;

    public RateAggregator() {
        this(new Clock.Default());
    }

    @Inject
    public RateAggregator(Clock p_Clock) {
        m_Clock = p_Clock;
    }

    public void start(WorkloadData p_WorkloadData) {
        m_TargetRate = 0;
        m_MinRate = 0;
        m_Bytes = 0;
        m_BytesOngoingSessions = 0;
        m_Ts = m_Clock.currentTimeMillis();
        m_WorkloadData = p_WorkloadData;
    }

    public void aggregate(SessionInfo p_SessionInfo) {
        // The direction match is exact and case-sensitive, unlike the status checks below.
        boolean isIncoming = "incoming".equals(p_SessionInfo.getDirection());
        // Only running and paused sessions, matched case-insensitively, add to the rates and
        // ongoing bytes. Any other status, null included, counts as completed.
        if ("running".equalsIgnoreCase(p_SessionInfo.getStatus()) || "paused".equalsIgnoreCase(p_SessionInfo.getStatus())) {
            m_TargetRate += p_SessionInfo.getTargetRate();
            m_MinRate += p_SessionInfo.getMinimumRate();
            m_BytesOngoingSessions += p_SessionInfo.getBytesTransferred();
            m_WorkloadData.incActiveSessions(isIncoming);

        } else {
            m_WorkloadData.incCompletedSessions(isIncoming);
        }

        // Bytes from every session count here, whether it is ongoing or completed, and feed the
        // effective rate.
        m_Bytes += p_SessionInfo.getBytesTransferred();
    }

    public void finish() {
        long duration = getDuration();
        long effectiveRate = 0;
        if (duration > 0)
            effectiveRate = (m_Bytes - m_PreviousBytesOngoingSessions) * 8 * 1000 / duration;

        // Target and minimum sums are each scaled by 1000 before being handed over; the duration
        // is in milliseconds.
        m_WorkloadData.setRates(m_TargetRate * 1000, m_MinRate * 1000, effectiveRate, duration);

        // Saving these is what lets the next poll count only new bytes and measure elapsed time.
        m_PreviousBytesOngoingSessions = m_BytesOngoingSessions;
        m_PreviousTs = m_Ts;
    }

    public long getDuration() {
        // The time between the previous finished poll's start and this poll's start, both taken
        // from the injected clock.
        if (m_PreviousTs != Long.MIN_VALUE)
            return m_Ts - m_PreviousTs;
        else
            return 0;
    }

}
