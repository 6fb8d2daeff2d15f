/*
 * Adapts AzureTables to WorkloadReporter by writing each report through storeWorkloadData. A
 * storage failure is logged as a warning and dropped, so report never passes an IOException to its
 * caller. The reporter holds no resources, so destroy does nothing.
 */
package com.solrafen.aura.aztables;

import com.solrafen.aura.AzureTables;
import com.solrafen.aura.WorkloadReporter;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.WorkloadData;
import com.google.inject.Inject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureTablesWorkloadReporter implements WorkloadReporter
{
    private static final Logger LOG = 
        LoggerFactory.getLogger(AzureTablesWorkloadReporter.class);
    private final AzureTables m_AzureTables;
    
    @Inject
    public AzureTablesWorkloadReporter(AzureTables p_AzureTables)
    {
        m_AzureTables = p_AzureTables;
    }

    @Override
    public void report(NodeInfo p_NodeInfo, WorkloadData p_WorkloadData)
    {
        // The guard skips building the string form of the workload data when debug logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("Reporting workload: " + p_WorkloadData);
        }

        try {
            m_AzureTables.storeWorkloadData(p_NodeInfo, p_WorkloadData);
            LOG.debug("Workload reported.");
        } catch (IOException ex) {
            LOG.warn("Failed to store workload in Azure Tables", ex);
        }
    }

    @Override
    public void destroy()
    {
        // nothing to do
    }
}
