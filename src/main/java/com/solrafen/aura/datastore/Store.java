/*
 * Holds three maps: node info per host, kept in memory only; session iteration tokens per host;
 * and pending usage per user. The whole object is written to one file with SerializationUtils
 * whenever a token is set, usage is merged or save is called. load reads the file back and falls
 * back to an empty store if the location is null, the file is missing or reading fails. The file
 * location and node info are transient: load sets the location again and readObject rebuilds an
 * empty node info map. getPendingUsageMap returns the live map, so callers' edits are what the
 * next save writes.
 */
package com.solrafen.aura.datastore;

import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;
import com.castify.common.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable map-based storage. Can be read/written from/to disk.
 *
 */
class Store implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(Store.class);

    /**
     * Must match the value in an existing file; on a mismatch deserialization throws and load
     * falls back to an empty store.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Not written to disk, so node info has to be fetched again after each restart.
     */
    private transient HashMap<String, NodeInfo> m_NodeInfo;
    private HashMap<String, String> m_SessionIterationTokens;
    private HashMap<String, PendingUsage> m_PendingUsageMap;
    /**
     * Not written to disk; it stays null on a deserialized object until load sets it, and save
     * does nothing while it is null.
     */
    private transient File m_StoreLocation;

    public Store(File p_StoreLocation) {
        m_StoreLocation = p_StoreLocation;
        m_NodeInfo = new HashMap<>();
        m_SessionIterationTokens = new HashMap<>();
        m_PendingUsageMap = new HashMap<>();
    }

    /**
     * @param p_Host
     * @return node info for host. Will be <code>null</code> if not present.
     */
    public NodeInfo getNodeInfo(String p_Host) {
        return m_NodeInfo.get(p_Host);
    }

    /**
     * Updates node info for host. Node info is kept in memory only.
     *
     * @param p_Host
     * @param p_NodeInfo
     */
    public void setNodeInfo(String p_Host, NodeInfo p_NodeInfo) {
        m_NodeInfo.put(p_Host, p_NodeInfo);
    }

    /**
     * @param p_Host
     * @return session iteration token for host. Will be <code>null</code> if no token exists for host.
     */
    public String getSessionIterationToken(String p_Host) {
        return m_SessionIterationTokens.get(p_Host);
    }

    /**
     * Updates session iteration token for node and stores to file.
     *
     * @param p_Host
     * @param p_SessionIterationToken
     */
    public void setSessionIterationToken(String p_Host, String p_SessionIterationToken) {
        m_SessionIterationTokens.put(p_Host, p_SessionIterationToken);
        // Saving here writes everything, pending usage included, not just the token.
        save();
    }

    /**
     * Adds/merges usage data in p_UsageData into the pending usages and stores to file.
     *
     * @param p_UsageData
     */
    public void updateUsageData(UsageData p_UsageData) {
        HashMap<String, UsageData.BytesTransferred> usage = p_UsageData.getBytesTransferred();
        HashMap<String, UsageData.ComputeUnits> computeUsage = p_UsageData.getComputeUnits();
        for (Map.Entry<String, UsageData.BytesTransferred> entry : usage.entrySet()) {
            String user = entry.getKey();
            UsageData.BytesTransferred bytesTransferred = entry.getValue();
            // A user whose bytes in plus out are zero is skipped, compute units included.
            long sum = bytesTransferred.getIn() + bytesTransferred.getOut();
            if (sum == 0L) {
                // no usage for this user
                continue;
            }
            // A user with bytes but no compute entry gets 0 compute units.
            UsageData.ComputeUnits computeUnits = computeUsage.get(user);

            long pendingCompute = 0L;
            if (computeUnits != null) {
                pendingCompute = computeUnits.getUnits();
            }
            PendingUsage pending = m_PendingUsageMap.get(user);
            if (pending == null) {
                // A new user is added only for a positive sum, e.g. in 300 and out 200 give
                // PendingUsage(500, 0, 300, 0, 200, 0, units, 0); a negative sum is logged and
                // discarded.
                if (sum > 0L) {
                    m_PendingUsageMap.put(user, new PendingUsage(sum, 0L,
                                                                 bytesTransferred.getIn(), 0L,
                                                                 bytesTransferred.getOut(), 0L,
                                                                 pendingCompute, 0L));
                    continue;
                }
                LOG.warn("Aggregate usage negative [" + sum + "] for user [" + user + "]! Setting to 0.");
                continue;
            }
            pending.addPendingBytes(sum);
            pending.addPendingBytesIn(bytesTransferred.getIn());
            pending.addPendingBytesOut(bytesTransferred.getOut());
            pending.addPendingComputeUnits(pendingCompute);
            // An existing entry whose pending bytes drop to zero or below is removed with all its
            // counters; e.g. pending 100 plus a sum of -150 gives -50, which is logged and
            // removed, while exactly zero is removed without a warning.
            if (pending.getPendingBytes() <= 0L) {
                if (pending.getPendingBytes() < 0L) {
                    LOG.warn("Aggregate usage negative [" + pending.getPendingBytes() + "] for user [" + user + "]! Setting to 0.");
                }
                m_PendingUsageMap.remove(user);
            }

        }
        // One save after the whole batch, not after each user.
        save();
    }

    /**
     * @return map containing all pending usages
     */
    public HashMap<String, PendingUsage> getPendingUsageMap() {
        // Returns the map itself, not a copy.
        return m_PendingUsageMap;
    }

    @Override
    public String toString() {
        return "location [" + m_StoreLocation + "] node info (non-persistent) [" + m_NodeInfo
                + "] pending usage [" + m_PendingUsageMap
                + "] session iteration tokens [" + m_SessionIterationTokens + "]";
    }


    /**
     * Re-creates the transient node info map after deserialization.
     */
    private void readObject(ObjectInputStream p_In) throws IOException, ClassNotFoundException {
        // Transient fields come back as null after deserialization, so the node info map must be
        // recreated here or the first getNodeInfo would throw.
        p_In.defaultReadObject();
        m_NodeInfo = new HashMap<>();
    }


    /**
     * Stores the store to disk if location defined
     */
    void save() {
        if (m_StoreLocation == null) {
            return;
        }
        try {
            if (!m_StoreLocation.exists()) {
                // Parent directories are created only when the file does not exist yet; if they
                // cannot be created, the write below fails and is caught.
                m_StoreLocation.getParentFile().mkdirs();
            }
            // The whole object is serialized every time, so the cost of a save grows with the
            // number of users and hosts.
            FileHelper.saveContentToFile(m_StoreLocation, SerializationUtils.serialize(this));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Saved datastore: " + this);
            }
        } catch (Exception ex) {
            LOG.warn("Failed saving datastore to [" + m_StoreLocation + "]: " + ex);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unsaved datastore content: " + this);
            }
        }
    }

    /**
     * Loads store from disk.
     *
     * @param p_StoreLocation
     * @return store
     */
    static Store load(File p_StoreLocation) {
        // A null location gives a store whose save never writes.
        if (p_StoreLocation == null) {
            LOG.warn("Failed to load datastore from disk! Store location undefined.");
            return new Store(p_StoreLocation);
        }
        if (!p_StoreLocation.exists()) {
            LOG.warn("Local datastore does not exist. Creating new store at [" + p_StoreLocation + "].");
            return new Store(p_StoreLocation);
        }
        try {
            Store store = SerializationUtils.deserialize(FileHelper.readFileContents(p_StoreLocation));
            // The location is transient, so it must be set after deserializing or the store would
            // never save.
            store.m_StoreLocation = p_StoreLocation;
            LOG.info("Datastore loaded: " + store);
            return store;
        } catch (Exception ex) {
            LOG.warn("Failed to load datastore from [" + p_StoreLocation + "]! Using empty store.", ex);
            return new Store(p_StoreLocation);
        }
    }

}
