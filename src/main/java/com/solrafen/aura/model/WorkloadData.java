/*
 * Holds one node's bandwidth rates and in/out session counters as plain mutable fields, plus an
 * attached NodeStateReport. Rates are always set together through setRates. Session counters only
 * grow, by one per inc call, until clear resets them to zero. clear leaves the attached report in
 * place. toString renders the counters and rates on one line, in the same compact style as the
 * usage data.
 */
package com.solrafen.aura.model;

import com.solrafen.aura.nodestatus.NodeStateReport;
import com.castify.common.datatype.BandwidthSpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Workload data stored by a node, e.g. bandwidth allocation,
 * session counts etc.
 */
public class WorkloadData {

    private long m_TargetRate;
    private long m_MinRate;
    private long m_EffectiveRate;
    /**
     * Period is in milliseconds; toString divides it by 1000 to show seconds.
     */
    private long m_Period;

    private long m_ActiveSessionsIn;
    private long m_ActiveSessionsOut;
    private long m_CompletedSessionsIn;
    private long m_CompletedSessionsOut;
    
    private NodeStateReport m_NodeStateReport;
    
    /**
     * Set all rates, in one go.
     *
     * @param p_TargetRate Target rate
     * @param p_MinRate Minimum rate
     * @param p_EffectiveRate Effective rate
     * @param p_Period Period in milliseconds
     */
    public void setRates(long p_TargetRate, long p_MinRate, long p_EffectiveRate, long p_Period) {
	m_TargetRate = p_TargetRate;
	m_MinRate = p_MinRate;
	m_EffectiveRate = p_EffectiveRate;
	m_Period = p_Period;
    }

    public void clear() {
	// Reuses setRates so all four rate fields reset together; the node state report is not cleared
	// here.
	setRates(0, 0, 0, 0);
	m_ActiveSessionsIn = 0;
	m_ActiveSessionsOut = 0;
	m_CompletedSessionsIn = 0;
	m_CompletedSessionsOut = 0;
    }

    public long getTargetRate() {
	return m_TargetRate;
    }

    public long getMinRate() {
	return m_MinRate;
    }

    public long getEffectiveRate() {
	return m_EffectiveRate;
    }

    public long getPeriod() {
	return m_Period;
    }

    @Override
    public String toString() {
	// Counters print in active-in/active-out/completed-in/completed-out order. Rates go through
	// BandwidthSpec with spaces stripped so each stays one token, and the period prints with one
	// decimal, e.g. 2500 ms becomes 2.5s.
	return "sessions ai/ao/ci/co=" + m_ActiveSessionsIn + "/" + m_ActiveSessionsOut + "/" + m_CompletedSessionsIn + "/" + m_CompletedSessionsOut
		+ String.format(" rates t/m/e/d=%s/%s/%s/%.1fs",
			StringUtils.replaceChars(BandwidthSpec.formatShort(m_TargetRate), " ", null), StringUtils.replaceChars(BandwidthSpec.formatShort(m_MinRate), " ", null),
			StringUtils.replaceChars(BandwidthSpec.formatShort(m_EffectiveRate), " ", null), m_Period / 1000.0);
    }

    public void incActiveSessions(boolean p_Incoming) {
	// True counts an incoming session, false an outgoing one. There is no decrement, so active
	// counts drop only through clear.
	if (p_Incoming) {
	    ++m_ActiveSessionsIn;
	} else {
	    ++m_ActiveSessionsOut;
	}
    }

    public void incCompletedSessions(boolean p_Incoming) {
	if (p_Incoming) {
	    ++m_CompletedSessionsIn;
	} else {
	    ++m_CompletedSessionsOut;
	}
    }

    public long getActiveSessionsIn() {
	return m_ActiveSessionsIn;
    }

    public long getActiveSessionsOut() {
	return m_ActiveSessionsOut;
    }

    public long getCompletedSessionsIn() {
	return m_CompletedSessionsIn;
    }

    public long getCompletedSessionsOut() {
	return m_CompletedSessionsOut;
    }
    
    public void setNodeStateReport (NodeStateReport p_NodeStateReport) {
	// Stores the given reference as is, so later changes to that report show through here.
	m_NodeStateReport = p_NodeStateReport;
    }
    
    public NodeStateReport getNodeStateReport() {
	return m_NodeStateReport;
    }
}
