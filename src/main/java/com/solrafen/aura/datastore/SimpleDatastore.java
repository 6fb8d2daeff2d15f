/*
 * Backs the reporting cycle with a local Store file, in-memory node info per host and Azure tables
 * that hold each user's remote usage record. updateUsage merges newly collected usage into the
 * store. It then handles each user with pending usage: fetch the remote pending amount, report it
 * through the given reporter and the SQL reporter, write the result back to Azure, and drop users
 * with no bytes left. reportPendingUsage runs the same per-user steps for users the Azure tables
 * list above 1 MiB pending. Session iteration tokens are read from and written to the store by
 * host.
 */
package com.solrafen.aura.datastore;

import com.solrafen.aura.AzureTables;
import com.solrafen.aura.Datastore;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.discovery.NodeInfoCollector;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;
import com.solrafen.aura.sql.SqlUsageReporter;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple datastore implementation using simple serialization to {@value #DATASTORE_STORE_PATH}.
 *
 */
public class SimpleDatastore implements Datastore {

    static final String DATASTORE_STORE_PATH = "datastore/store.ser";
    private static final Logger LOG = LoggerFactory.getLogger(SimpleDatastore.class);

    private final AzureTables m_AzureTables;
    private final NodeInfoCollector m_NodeInfoCollector;
    private final Store m_Store;
    private final AppConfig m_Config;
    private final SqlUsageReporter m_SqlReporter;

    @Inject
    public SimpleDatastore(AppConfig p_Config, AzureTables p_AzureTables, NodeInfoCollector p_NodeInfoCollector) {
        m_Config = p_Config;
        m_AzureTables = p_AzureTables;
        m_NodeInfoCollector = p_NodeInfoCollector;
        // The store is read once here; a missing or unreadable file yields an empty store instead
        // of an exception.
        m_Store = Store.load(p_Config.resolve(DATASTORE_STORE_PATH));
        m_SqlReporter = new SqlUsageReporter(m_Config);
    }

    @Override
    public void init() {
    }

    /**
     * Will fetch node info from node if not present in store.
     *
     * @param p_NodeConfig
     * @return the node info
     */
    @Override
    public NodeInfo getNodeInfo(NodeConfig p_NodeConfig) {
        // Node info is cached per host and queried from the node only on a miss; a null answer is
        // stored too, and because get also returns null for it, the node is queried again next
        // time.
        NodeInfo info = m_Store.getNodeInfo(p_NodeConfig.getHost());
        if (info == null) {
            info = m_NodeInfoCollector.queryNodeInfo(p_NodeConfig);
            m_Store.setNodeInfo(p_NodeConfig.getHost(), info);
        }
        return info;
    }

    @Override
    public void loadSessionIterationToken(NodeConfig p_NodeConfig) {
        String token = m_Store.getSessionIterationToken(p_NodeConfig.getHost());
        // Sets null on the config when the store has no token for this host.
        p_NodeConfig.setSessionIterationToken(token);
    }

    @Override
    public void storeSessionIterationToken(NodeConfig p_NodeConfig) {
        // Each call rewrites the whole store file, because Store saves on every token update.
        m_Store.setSessionIterationToken(p_NodeConfig.getHost(), p_NodeConfig.getSessionIterationToken());
    }

    @Override
    public void destroy() {
    }


    @Override
    public String getEntitlementId(String p_UserName) {
        try {
            // An IOException is logged and null is returned, so callers must handle a null ID.
            return m_AzureTables.getEntitlementId(p_UserName);
        } catch (IOException ex) {
            LOG.info("Failed to retrieve entitlement ID for user [" + p_UserName + "]: " + ex);
        }
        return null;
    }

    /**
     * Updates the local store and takes care of reporting usage to appropriate endpoints & receivers.
     *
     * @param p_NodeInfo
     * @param p_UsageData
     * @param p_UsageReporter
     */
    @Override
    public void updateUsage(NodeInfo p_NodeInfo, UsageData p_UsageData, UsageReporter p_UsageReporter) {
        m_Store.updateUsageData(p_UsageData);
        HashMap<String, PendingUsage> ud = m_Store.getPendingUsageMap();
        // An explicit iterator is used so that it.remove() can drop users while the map is being
        // walked without a ConcurrentModificationException.
        Iterator<String> it = ud.keySet().iterator();
        while (it.hasNext()) {
            String username = it.next();
            PendingUsage pending = ud.get(username);
            updateUsage(p_NodeInfo, p_UsageReporter, username, pending);

            // After a successful helper call both byte totals are zero, so the user is dropped; if
            // the helper caught an IOException the counters are unchanged and the user stays for
            // the next cycle.
            if (pending.getPendingBytes() == 0L && pending.getReportedBytes() == 0L) {
                it.remove();
            }
        }
        // One save after all users, so removals and counter changes reach disk together.
        m_Store.save();
    }

    /**
     * Works in place on p_PendingUsage; the callers look at its byte totals afterwards to decide
     * whether to keep the user.
     */
    protected void updateUsage(NodeInfo p_NodeInfo, UsageReporter p_UsageReporter, String p_Username, PendingUsage p_PendingUsage) {
        // fetch pending usage for user from azure
        PendingUsage fetchedPending = m_AzureTables.fetchPendingUsage(p_Username);
        // add fetched usage to current usage
        p_PendingUsage.addPendingAmounts(fetchedPending);
        try {
            PendingUsage reportedUsage = new PendingUsage();
            // Reports only when something is pending; otherwise reportedUsage stays all zero, the
            // adjustment below changes nothing, and only the Azure update happens.
            if (p_PendingUsage.getPendingBytes() > 0L) {
                reportedUsage = p_UsageReporter.report(p_NodeInfo, p_Username, p_PendingUsage);
                m_SqlReporter.report(p_NodeInfo, p_Username, reportedUsage);
            }
            // adjust reported usage
            p_PendingUsage.adjustReportedAmounts(reportedUsage, false);
            // update usage at azure
            m_AzureTables.updateUsageData(p_Username, p_PendingUsage);
            // Only the two total byte counters are cleared; the in, out and compute-unit counters
            // keep their values in this object.
            p_PendingUsage.clearReportedBytes();
            p_PendingUsage.clearPendingBytes();
        } catch (IOException ex) {
            // An exception from the reporter or the Azure update skips the clearing above, so the
            // local counters keep their amounts.
            LOG.info("Unable to update usage data, caching locally: " + ex);
        }
    }

    /**
     * Loads pending usage data for user with more than 1 MB pending followed by re-reporting of the pending usages.
     *
     * @param p_NodeInfo
     * @param p_UsageReporter
     */
    @Override
    public void reportPendingUsage(NodeInfo p_NodeInfo, UsageReporter p_UsageReporter) {
        // The threshold is 1024 × 1024 = 1,048,576 bytes; the log line comes before the null
        // check, so a null list is logged as well.
        ArrayList<String> users = m_AzureTables.getUsersWithPendingUsage(1024L * 1024L);
        LOG.info("Reporting pending usage for users [" + users + "]");
        if (users == null) {
            return;
        }
        HashMap<String, PendingUsage> ud = m_Store.getPendingUsageMap();
        for (String username : users) {
            PendingUsage pending = ud.get(username);
            // A user with no local entry starts from zero, so only the amount fetched from Azure
            // is reported.
            if (pending == null) {
                pending = new PendingUsage();
            }
            updateUsage(p_NodeInfo, p_UsageReporter, username, pending);
            // Only users left with nonzero byte totals are put into the local map; this method
            // does not save, so the change reaches disk with the store's next save.
            if (pending.getPendingBytes() == 0L && pending.getReportedBytes() == 0L) {
                continue;
            }
            ud.put(username, pending);
        }
    }

}
