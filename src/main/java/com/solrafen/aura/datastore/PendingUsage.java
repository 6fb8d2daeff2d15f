/*
 * Keeps per-user usage counters in pairs: one amount still pending and one already reported, for
 * total bytes, bytes in, bytes out and compute units. Instances are serialized inside the store's
 * pending-usage map, so they survive restarts. addPendingAmounts merges in another instance's
 * pending counters. adjustReportedAmounts moves reported amounts out of pending, or moves them
 * back when reverting. Every operation is plain long arithmetic with no bounds, so values can go
 * negative or wrap on overflow.
 */
package com.solrafen.aura.datastore;

import com.castify.common.datatype.ByteSizeSpec;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance of this class is needed only per user.
 *
 */
public class PendingUsage implements Serializable {

    /**
     * Changing this makes stores written before the change fail to deserialize; Store.load then
     * falls back to an empty store.
     */
    private static final long serialVersionUID = 2L;

    private long m_ReportedBytes;
    private long m_PendingBytes;
    private long m_ReportedBytesIn;
    private long m_PendingBytesIn;
    private long m_ReportedBytesOut;
    private long m_PendingBytesOut;
    private long m_ReportedComputeUnits;
    private long m_PendingComputeUnits;

    public PendingUsage() {
    }

    /**
     * Each pair takes the pending value first and the reported value second, the reverse of the
     * field declaration order; swapped arguments go unnoticed.
     */
    public PendingUsage(long p_PendingBytes, long p_ReportedBytes,
                        long p_PendingBytesIn, long p_ReportedBytesIn,
                        long p_PendingBytesOut, long p_ReportedBytesOut,
                        long p_PendingComputeUnits, long p_ReportedComputeUnits) {
        m_PendingBytes = p_PendingBytes;
        m_ReportedBytes = p_ReportedBytes;
        m_PendingBytesIn = p_PendingBytesIn;
        m_ReportedBytesIn = p_ReportedBytesIn;
        m_PendingBytesOut = p_PendingBytesOut;
        m_ReportedBytesOut = p_ReportedBytesOut;
        m_PendingComputeUnits = p_PendingComputeUnits;
        m_ReportedComputeUnits = p_ReportedComputeUnits;
    }

    /**
     * Adds without any check; a negative argument lowers the counter.
     */
    public void addReportedBytes(long p_Bytes) {
        m_ReportedBytes = m_ReportedBytes + p_Bytes;
    }

    public void addPendingBytes(long p_Bytes) {
        m_PendingBytes = m_PendingBytes + p_Bytes;
    }

    public void addReportedBytesIn(long p_Bytes) {
        m_ReportedBytesIn = m_ReportedBytesIn + p_Bytes;
    }

    public void addPendingBytesIn(long p_Bytes) {
        m_PendingBytesIn = m_PendingBytesIn + p_Bytes;
    }

    public void addReportedBytesOut(long p_Bytes) {
        m_ReportedBytesOut = m_ReportedBytesOut + p_Bytes;
    }

    public void addPendingBytesOut(long p_Bytes) {
        m_PendingBytesOut = m_PendingBytesOut + p_Bytes;
    }

    public void addReportedComputeUnits(long p_Units) {
        m_ReportedComputeUnits = m_ReportedComputeUnits + p_Units;
    }

    public void addPendingComputeUnits(long p_Units) {
        m_PendingComputeUnits = m_PendingComputeUnits + p_Units;
    }

    /**
     * Sets only this one counter to zero; all the others keep their values.
     */
    public void clearReportedBytes() {
        m_ReportedBytes = 0;
    }

    public void clearPendingBytes() {
        m_PendingBytes = 0;
    }

    public void clearReportedBytesIn() {
        m_ReportedBytesIn = 0;
    }

    public void clearPendingBytesIn() {
        m_PendingBytesIn = 0;
    }

    public void clearReportedBytesOut() {
        m_ReportedBytesOut = 0;
    }

    public void clearPendingBytesOut() {
        m_PendingBytesOut = 0;
    }

    public void clearReportedComputeUnits() {
        m_ReportedComputeUnits = 0;
    }

    public void clearPendingComputeUnits() {
        m_PendingComputeUnits = 0;
    }

    public long getReportedBytes() {
        return m_ReportedBytes;
    }

    public long getPendingBytes() {
        return m_PendingBytes;
    }

    public long getReportedBytesIn() {
        return m_ReportedBytesIn;
    }

    public long getPendingBytesIn() {
        return m_PendingBytesIn;
    }

    public long getReportedBytesOut() {
        return m_ReportedBytesOut;
    }

    public long getPendingBytesOut() {
        return m_PendingBytesOut;
    }

    public long getReportedComputeUnits() {
        return m_ReportedComputeUnits;
    }

    public long getPendingComputeUnits() {
        return m_PendingComputeUnits;
    }


    /**
     * Only the argument's pending counters are added; its reported counters are ignored.
     */
    public void addPendingAmounts(PendingUsage p_Usage) {
        m_PendingBytes += p_Usage.getPendingBytes();
        m_PendingBytesIn += p_Usage.getPendingBytesIn();
        m_PendingBytesOut += p_Usage.getPendingBytesOut();
        m_PendingComputeUnits += p_Usage.getPendingComputeUnits();
    }

    /**
     * The argument's reported counters are the amounts to move; e.g. pending 5000, reported 0 and
     * an argument reporting 3000 give reported 3000 and pending 2000, and calling again with
     * p_Revert true restores 5000 and 0.
     */
    public void adjustReportedAmounts(PendingUsage p_ReportedUsage, boolean p_Revert) {
        long flip = p_Revert ? -1 : 1;

        m_ReportedBytes += (flip * p_ReportedUsage.getReportedBytes());
        m_ReportedBytesIn += (flip * p_ReportedUsage.getReportedBytesIn());
        m_ReportedBytesOut += (flip * p_ReportedUsage.getReportedBytesOut());
        m_ReportedComputeUnits += (flip * p_ReportedUsage.getReportedComputeUnits());
        m_PendingBytes -= (flip * p_ReportedUsage.getReportedBytes());
        m_PendingBytesIn -= (flip * p_ReportedUsage.getReportedBytesIn());
        m_PendingBytesOut -= (flip * p_ReportedUsage.getReportedBytesOut());
        m_PendingComputeUnits -= (flip * p_ReportedUsage.getReportedComputeUnits());
    }

    @Override
    public String toString() {
        // Order is pending/reported for total, in, out and compute units; each value goes through
        // the byte-size formatter with spaces removed, the compute units included.
        return "p/r/pi/ri/po/ro/pc/rc=" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_PendingBytes), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_ReportedBytes), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_PendingBytesIn), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_ReportedBytesIn), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_PendingBytesOut), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_ReportedBytesOut), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_PendingComputeUnits), " ", null)
                + "/" + StringUtils.replaceChars(ByteSizeSpec.formatShort(m_ReportedComputeUnits), " ", null);
    }

}
