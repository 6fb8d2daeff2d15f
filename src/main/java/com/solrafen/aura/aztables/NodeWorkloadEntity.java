/*
 * Row written by storeWorkloadData for one node's workload. All rows share the partition key
 * "workload" and use the node UUID as row key, so every node sits in one partition and overwrites
 * only its own row. The other fields hold rates, session counts, health and host name copied from
 * the latest report. The table client stores them as entity properties through their getter and
 * setter pairs.
 */
package com.solrafen.aura.aztables;

import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

public class NodeWorkloadEntity extends TableServiceEntity
{
    private String m_NodeUUID;

    private long m_AggTargetRate;
    private long m_AggMinRate;
    private long m_EffectiveRate;
    private long m_EffectiveRatePeriod;

    private long m_ActiveSessionsIn;
    private long m_ActiveSessionsOut;

    /**
     * True only when the last report's node health was HEALTHY; it is also false when no state
     * report was given.
     */
    private boolean m_Healthy;
    /**
     * The state report's summary, or a fixed placeholder text when no report was given.
     */
    private String m_ServiceState;
    
    private String m_Hostname;

    public NodeWorkloadEntity(String p_NodeUUID)
    {
        setPartitionKey("workload");
        setNodeUUID(p_NodeUUID);
    }

    public String getNodeUUID()
    {
        return m_NodeUUID;
    }

    /**
     * Keeps the row key and the UUID field equal, so changing the UUID after creation moves the
     * entity to another row.
     */
    public void setNodeUUID(String p_NodeUUID)
    {
        setRowKey(p_NodeUUID);
        m_NodeUUID = p_NodeUUID;
    }

    public long getAggTargetRate()
    {
        return m_AggTargetRate;
    }
    public void setAggTargetRate(long p_TargetRate)
    {
        m_AggTargetRate = p_TargetRate;
    }


    public long getAggMinRate()
    {
        return m_AggMinRate;
    }
    public void setAggMinRate(long p_MinRate)
    {
        m_AggMinRate = p_MinRate;
    }


    public long getEffectiveRate()
    {
        return m_EffectiveRate;
    }
    public void setEffectiveRate(long p_EffectiveRate)
    {
        m_EffectiveRate = p_EffectiveRate;
    }


    public long getEffectiveRatePeriod()
    {
        return m_EffectiveRatePeriod;
    }
    public void setEffectiveRatePeriod(long p_EffectiveRatePeriod)
    {
        m_EffectiveRatePeriod = p_EffectiveRatePeriod;
    }


    public long getActiveSessionsIn()
    {
        return m_ActiveSessionsIn;
    }
    public void setActiveSessionsIn(long p_ActiveSessionsIn)
    {
        m_ActiveSessionsIn = p_ActiveSessionsIn;
    }


    public long getActiveSessionsOut()
    {
        return m_ActiveSessionsOut;
    }
    public void setActiveSessionsOut(long p_ActiveSessionsOut)
    {
        m_ActiveSessionsOut = p_ActiveSessionsOut;
    }


    public boolean getHealthy()
    {
        return m_Healthy;
    }

    public void setHealthy(boolean p_Healthy)
    {
        this.m_Healthy = p_Healthy;
    }


    public String getServiceState()
    {
        return m_ServiceState;
    }
    
    public void setServiceState(String p_ServiceState)
    {
        this.m_ServiceState = p_ServiceState;
    }

    public String getHostname()
    {
        return m_Hostname;
    }

    public void setHostname(String p_Hostname)
    {
        this.m_Hostname = p_Hostname;
    }

}
