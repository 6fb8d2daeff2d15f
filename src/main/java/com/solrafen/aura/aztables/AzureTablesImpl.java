/*
 * Implements AzureTables on one CloudTableClient built from the configured storage connection
 * string: it reads credential rows, upserts one workload row per node and keeps per-user usage
 * counters. Usage changes follow a read-modify-write loop. getEntity reads the row with its etag,
 * the counters are changed in memory, and a merge writes them back. If another writer changed the
 * row first, the merge fails with UpdateConditionNotSatisfied, and the loop pauses briefly and
 * starts again from a fresh read. updateUsageData adds to the counters, fetchPendingUsage hands
 * out the pending counters and zeroes them, and getUsersWithPendingUsage finds rows whose pending
 * byte count has reached a threshold.
 */
package com.solrafen.aura.aztables;

import com.solrafen.aura.AzureTables;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.WorkloadData;
import com.solrafen.aura.nodestatus.NodeHealth;
import com.solrafen.aura.nodestatus.NodeStateReport;
import com.castify.common.util.clock.Clock;
import com.google.inject.Inject;
import com.microsoft.windowsazure.services.core.storage.CloudStorageAccount;
import com.microsoft.windowsazure.services.core.storage.StorageException;
import com.microsoft.windowsazure.services.table.client.CloudTableClient;
import com.microsoft.windowsazure.services.table.client.TableOperation;
import com.microsoft.windowsazure.services.table.client.TableQuery;
import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AzureTables backed by the table service, in the tables that AzureTables names.
 */
public class AzureTablesImpl implements AzureTables
{
    private static final Logger LOG =
        LoggerFactory.getLogger(AzureTablesImpl.class);

    private final AppConfig m_Config;
    private final Clock m_Clock;
    /**
     * Created once in the constructor and shared by every method.
     */
    private final CloudTableClient m_Client;

    @Inject
    public AzureTablesImpl(AppConfig p_Config, Clock p_Clock)
        throws InvalidKeyException, URISyntaxException
    {
        m_Config = p_Config;
        m_Clock = p_Clock;

        // A bad connection string fails here with InvalidKeyException or URISyntaxException, so no
        // instance is built without a client.
        CloudStorageAccount storageAccount = 
            CloudStorageAccount.parse (m_Config.getAzureStorageConnectString());
        m_Client = storageAccount.createCloudTableClient();
    }

    @Override
    public String getEntitlementId(String p_UserName) throws IOException
    {
        // Reads the credential row keyed by user name. A missing user surfaces as
        // NotFoundException from getEntity, while a row without a full entitlement id yields null.
        UUID uuid = AzureTablesHelper.getEntity(m_Client,
            new UserCredentialEntity(p_UserName), USER_CREDENTIAL_TABLE)
            .getSafeNetFullEntitlementId();
        return uuid == null ? null : uuid.toString();
    }

    @Override
    public void storeWorkloadData(NodeInfo p_NodeInfo, WorkloadData p_WorkloadData)
        throws IOException
    {
        // The UUID becomes the row key, so null node info or a missing UUID is rejected before any
        // request is sent.
        if (p_NodeInfo==null||p_NodeInfo.getUUID()==null)
            throw new IOException("Invalid node info: " + p_NodeInfo);
        if (p_WorkloadData==null)
            throw new IOException("Workload data is null!");
        NodeWorkloadEntity entity = new NodeWorkloadEntity(
                p_NodeInfo.getUUID());

        entity.setActiveSessionsIn(p_WorkloadData.getActiveSessionsIn());
        entity.setActiveSessionsOut(p_WorkloadData.getActiveSessionsOut());
        entity.setAggTargetRate(p_WorkloadData.getTargetRate());
        entity.setAggMinRate(p_WorkloadData.getMinRate());
        entity.setEffectiveRate(p_WorkloadData.getEffectiveRate());
        entity.setEffectiveRatePeriod(p_WorkloadData.getPeriod());
        entity.setHostname(p_NodeInfo.getHostname());
        NodeStateReport nodeState = p_WorkloadData.getNodeStateReport();
        // Without a state report, the node is stored as unhealthy with a placeholder service
        // state, so the row never keeps health values from an earlier report.
        if (nodeState != null) {
            entity.setHealthy(nodeState.getNodeHealth() == NodeHealth.HEALTHY);
            entity.setServiceState(nodeState.getServiceStateSummary());
        } else {
            entity.setHealthy(false);
            entity.setServiceState("Unknown service state.");
        }
        try {
            // insertOrReplace writes the whole row whether or not it exists. Each node therefore
            // has one row holding only its latest report, and no etag check applies.
            m_Client.execute(WORKLOAD_TABLE, TableOperation.insertOrReplace(entity));
        } catch (StorageException ex) {
            throw AzureTablesHelper.toIOException(ex);
        }
    }

    @Override
    public void updateUsageData(String p_UserName, PendingUsage p_Usage)
        throws IOException
    {
        // Only the total pending and reported byte counts are tested. When both are zero the call
        // returns without touching the table.
        if (p_Usage == null
         || (p_Usage.getPendingBytes() == 0L
            && p_Usage.getReportedBytes() == 0L))
            return;
        // Repeats until the counters are written: a missing row is inserted, an existing one is
        // merged, and each conflict restarts from a fresh read.
        while (true) {
            UsageEntity entity = null;
            try{
                entity = AzureTablesHelper.getEntity(m_Client,
                    new UsageEntity(p_UserName), USAGE_TABLE);
            } catch (NotFoundException ignore) {}
            if (entity == null) {
                // insertUsageEntity returns false when another writer created the row between the
                // read and the insert. The loop then reads that row and merges into it, without
                // pausing.
                if (insertUsageEntity(p_UserName, p_Usage))
                    return;
            } else {
                appendPendingUsage(entity, p_Usage);
                try{
                    // The merge carries the etag from the read, so a concurrent update makes it
                    // fail instead of being overwritten.
                    m_Client.execute(USAGE_TABLE,
                        TableOperation.merge(entity));
                    return;
                } catch (StorageException ex) {
                    if ("UpdateConditionNotSatisfied".equals(ex.getErrorCode())) {
                        try{
                            // A random pause of 0 to 99 ms spreads out colliding writers so they
                            // do not retry in step. An interruption just ends the pause early.
                            Thread.sleep((long)(Math.random()*100));
                        } catch (InterruptedException ignore) {}
                        continue;
                    }
                    // Any other storage error ends the loop as an IOException.
                    throw AzureTablesHelper.toIOException(ex);
                }
            }
        }
    }

    @Override
    public PendingUsage fetchPendingUsage(String p_UserName)
    {
        // The same object is returned on every failure path, so callers cannot tell a missing row
        // from a read or write error.
        final PendingUsage nullUsage = new PendingUsage();
        while (true) {
            // A fresh accumulator is made on each attempt, so a retried pass does not add the
            // pending amounts twice.
            PendingUsage ret = new PendingUsage();
            UsageEntity entity = null;
            try{
                entity = AzureTablesHelper.getEntity(m_Client,
                    new UsageEntity(p_UserName), USAGE_TABLE);
            } catch (NotFoundException ex) {
                return nullUsage;
            } catch (IOException ex) {
                LOG.warn("Unable to fetch pending usage for [" +
                    p_UserName + "]: " + ex);
                return nullUsage;
            }
            // Copies the pending counters into the result and zeroes them on the entity. Reported
            // counters are left alone and keep growing across fetches.
            ret.addPendingBytes(entity.getSafeNetPendingBytes());
            ret.addPendingBytesIn(entity.getSafeNetPendingBytesIn());
            ret.addPendingBytesOut(entity.getSafeNetPendingBytesOut());
            ret.addPendingComputeUnits(entity.getSafeNetPendingComputeUnits());
            entity.setSafeNetPendingBytes(0);
            entity.setSafeNetPendingBytesIn(0);
            entity.setSafeNetPendingBytesOut(0);
            entity.setSafeNetPendingComputeUnits(0);
            // After a successful merge the caller owns the returned amounts. On a conflict,
            // retrying from a new read keeps usage added in between from being lost or handed out
            // twice.
            try{
                m_Client.execute(USAGE_TABLE,
                    TableOperation.merge(entity));
                return ret;
            } catch (StorageException ex) {
                if ("UpdateConditionNotSatisfied".equals(ex.getErrorCode())) {
                    try{
                        Thread.sleep((long)(Math.random()*100));
                    } catch (InterruptedException ignore) {}
                    continue;
                }
                // Any other storage error returns nullUsage and leaves the pending counters in the
                // table unchanged.
                return nullUsage;
            }
        }
    }

    @Override
    public ArrayList<String> getUsersWithPendingUsage(long p_MinPendingBytes)
    {
        // Server-side filter on the pending byte property; for example, a threshold of 1000
        // matches rows with 1000 or more pending bytes.
        String filter = TableQuery.generateFilterCondition(
            "SafeNetPendingBytes", "ge", p_MinPendingBytes);
        // Rows are read as plain TableServiceEntity because only the row key is needed, and for
        // usage rows that key is the user name.
        TableQuery<TableServiceEntity> query = TableQuery
            .from(USAGE_TABLE, TableServiceEntity.class)
            .where(filter);
        ArrayList<String> res = new ArrayList<>();
        try{
            Iterator<TableServiceEntity> it =
                m_Client.execute(query).iterator();
            // The loop has no normal exit. It ends when next throws NotFoundException on the
            // exhausted iterator, and the message passed to next is never shown.
            while (true) {
                TableServiceEntity entity = AzureTablesHelper.next(it, "not used");
                res.add(entity.getRowKey());
            }
        } catch (NotFoundException ex) {
        } catch (IOException ex) {
            // A failure partway through returns the names collected so far rather than an error.
            LOG.warn("Unable to get users with pending usage: " + ex);
        }
        return res;
    }

    /**
     * Formats the clock's current time as a four-digit year, a dash and a two-digit month in the
     * JVM default time zone. SimpleDateFormat is created per call because instances are not
     * thread-safe.
     */
    protected String createDateKey()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(new Date(m_Clock.currentTimeMillis()));
    }

    /**
     * Returns true when the row was created and false when it already existed; any other storage
     * error throws IOException.
     */
    private boolean insertUsageEntity(String p_UserName,
            PendingUsage p_Usage) throws IOException
    {
        UsageEntity entity = new UsageEntity(p_UserName);
        appendPendingUsage(entity, p_Usage);
        try{
            m_Client.execute(USAGE_TABLE,
                TableOperation.insert(entity));
        } catch (StorageException ex) {
            if ("EntityAlreadyExists".equals(ex.getErrorCode()))
                return false;
            throw AzureTablesHelper.toIOException(ex);
        }
        return true;
    }

    /**
     * Adds each of the eight reported and pending counters of the usage to the entity's values. On
     * a newly built UsageEntity the fields start at zero, so the sums equal the usage itself.
     */
    private void appendPendingUsage(UsageEntity p_Entity,
            PendingUsage p_Usage)
    {
        p_Entity.setSafeNetReportedBytes(p_Entity.getSafeNetReportedBytes() +
            p_Usage.getReportedBytes());
        p_Entity.setSafeNetPendingBytes(p_Entity.getSafeNetPendingBytes() +
            p_Usage.getPendingBytes());

        p_Entity.setSafeNetReportedBytesIn(p_Entity.getSafeNetReportedBytesIn() +
                p_Usage.getReportedBytesIn());
        p_Entity.setSafeNetPendingBytesIn(p_Entity.getSafeNetPendingBytesIn() +
                p_Usage.getPendingBytesIn());
        p_Entity.setSafeNetReportedBytesOut(p_Entity.getSafeNetReportedBytesOut() +
                p_Usage.getReportedBytesOut());
        p_Entity.setSafeNetPendingBytesOut(p_Entity.getSafeNetPendingBytesOut() +
                p_Usage.getPendingBytesOut());
        p_Entity.setSafeNetReportedComputeUnits(p_Entity.getSafeNetReportedComputeUnits() +
                p_Usage.getReportedComputeUnits());
        p_Entity.setSafeNetPendingComputeUnits(p_Entity.getSafeNetPendingComputeUnits() +
                p_Usage.getPendingComputeUnits());
    }
}
