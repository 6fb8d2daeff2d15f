/*
 * Per-user usage counters in the usage table, under partition key "users" with the user name as
 * row key. Each kind of amount (total bytes, bytes in, bytes out and compute units) has a reported
 * counter and a pending counter. AzureTablesImpl adds new usage to both. fetchPendingUsage copies
 * out and zeroes only the pending ones, so reported counters hold running totals and pending ones
 * hold what has not yet been fetched.
 */
package com.solrafen.aura.aztables;

import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

public class UsageEntity extends TableServiceEntity 
{
    /**
     * Counter fields default to zero, which appendPendingUsage depends on when it sums into a
     * newly created row.
     */
    private long m_SafeNetReportedBytes;
    /**
     * The query in getUsersWithPendingUsage names this property SafeNetPendingBytes, so the stored
     * property name must stay in step with that string.
     */
    private long m_SafeNetPendingBytes;
    private long m_SafeNetReportedBytesIn;
    private long m_SafeNetPendingBytesIn;
    private long m_SafeNetReportedBytesOut;
    private long m_SafeNetPendingBytesOut;
    private long m_SafeNetReportedComputeUnits;
    private long m_SafeNetPendingComputeUnits;

    public UsageEntity(String p_UserName)
    {
        setPartitionKey("users");
        setRowKey(p_UserName);
    }

    /**
     * The table client uses this constructor when reading rows; the keys come from the stored row.
     */
    public UsageEntity()
    {
    }

    /**
     * The user name is the row key, not a separate property.
     */
    public String getUserName()
    {
        return getRowKey();
    }

    public long getSafeNetReportedBytes()
    {
        return m_SafeNetReportedBytes;
    }

    public void setSafeNetReportedBytes(long p_SafeNetReportedBytes)
    {
        this.m_SafeNetReportedBytes = p_SafeNetReportedBytes;
    }
    
    public long getSafeNetPendingBytes()
    {
        return m_SafeNetPendingBytes;
    }

    public void setSafeNetPendingBytes(long p_SafeNetPendingBytes)
    {
        this.m_SafeNetPendingBytes = p_SafeNetPendingBytes;
    }

    public long getSafeNetReportedBytesIn()
    {
        return m_SafeNetReportedBytesIn;
    }

    public void setSafeNetReportedBytesIn(long p_SafeNetReportedBytesIn)
    {
        this.m_SafeNetReportedBytesIn = p_SafeNetReportedBytesIn;
    }

    public long getSafeNetPendingBytesIn()
    {
        return m_SafeNetPendingBytesIn;
    }

    public void setSafeNetPendingBytesIn(long p_SafeNetPendingBytesIn)
    {
        this.m_SafeNetPendingBytesIn = p_SafeNetPendingBytesIn;
    }

    public long getSafeNetReportedBytesOut()
    {
        return m_SafeNetReportedBytesOut;
    }

    public void setSafeNetReportedBytesOut(long p_SafeNetReportedBytesOut)
    {
        this.m_SafeNetReportedBytesOut = p_SafeNetReportedBytesOut;
    }

    public long getSafeNetPendingBytesOut()
    {
        return m_SafeNetPendingBytesOut;
    }

    public void setSafeNetPendingBytesOut(long p_SafeNetPendingBytesOut)
    {
        this.m_SafeNetPendingBytesOut = p_SafeNetPendingBytesOut;
    }

    public long getSafeNetReportedComputeUnits()
    {
        return m_SafeNetReportedComputeUnits;
    }

    public void setSafeNetReportedComputeUnits(long p_SafeNetReportedComputeUnits)
    {
        this.m_SafeNetReportedComputeUnits = p_SafeNetReportedComputeUnits;
    }

    public long getSafeNetPendingComputeUnits()
    {
        return m_SafeNetPendingComputeUnits;
    }

    public void setSafeNetPendingComputeUnits(long p_SafeNetPendingComputeUnits)
    {
        this.m_SafeNetPendingComputeUnits = p_SafeNetPendingComputeUnits;
    }

}
