/*
 * Converts a node's pending usage for one user into Cloud Connect usage reports against the
 * features of that user's SafeNet entitlement. report looks up the entitlement id in the datastore
 * and loads the entitlement's features into a map keyed by name. It then picks the cap, ingress,
 * egress and compute-unit features by normalized name. Byte counts are split into whole units
 * taken from the cap feature's name, and each feature is reported through a login/logout session.
 * Only the amounts whose report succeeded go into the returned PendingUsage, and all Cloud Connect
 * calls share one lazily created client that destroy releases.
 */
package com.solrafen.aura.safenet;

import com.solrafen.aura.Datastore;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.safenet.cloudconnect.CloudConnectClient;
import com.solrafen.safenet.cloudconnect.CloudConnectException;
import com.solrafen.safenet.cloudconnect.ErrorCode;
import com.solrafen.safenet.cloudconnect.util.FeatureHelper;
import com.castify.common.datatype.ByteSizeSpec;
import com.google.inject.Inject;
import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Feature;
import com.sfnt.saas.common.entitlement.Product;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports usage to SafeNet through the SafeNet Cloud Connect client.
 */
public class SafeNetUsageReporter implements UsageReporter
{
    private static final Logger LOG =
                                  LoggerFactory.getLogger(SafeNetUsageReporter.class);

    /**
     * Names are compared after findSafenetFeature rewrites '_gb' and '_mb' to '_xx', so these
     * '_xx' keys match either unit, for example 'usage_gb_total' or 'usage_mb_total'.
     */
    private static final String FEATURE_CAP = "azure_usage_cap_xx";
    /**
     * Tried before FEATURE_CAP; the older cap name is used only when no feature matches this one.
     */
    private static final String FEATURE_CAP_V2 = "usage_xx_total";
    private static final String FEATURE_INGRESS = "usage_xx_in";
    private static final String FEATURE_EGRESS = "usage_xx_out";
    private static final String FEATURE_COMPUTE_UNITS = "compute_units";

    private final AppConfig m_Config;
    private final Datastore m_Datastore;
    /**
     * Created on first use by getCloudConnectClient and cleared by releaseCloudConnectClient, both
     * synchronized on this instance.
     */
    private CloudConnectClient m_Client;

    @Inject
    public SafeNetUsageReporter(AppConfig p_Config, Datastore p_Datastore) {
        this(p_Config, p_Datastore, true);
    }

    /**
     * With p_InitRuntime false the client is neither created nor registered here; it is then
     * created on first use without any register call. A registration failure is only logged, so
     * construction does not fail on it.
     */
    public SafeNetUsageReporter(AppConfig p_Config,
                                Datastore p_Datastore,
                                boolean p_InitRuntime)
    {
        m_Config = p_Config;
        m_Datastore = p_Datastore;
        if (p_InitRuntime) {
            LOG.info("Initializing SafeNet Cloud Connect client...");
            try {
                getCloudConnectClient().register();
                LOG.info("SafeNet Cloud Connect client initialized.");
            } catch (Exception ex) {
                LOG.warn("Cannot initialize SafeNet Cloud Connect client", ex);
            }
        }
    }

    @Override
    public void destroy() {
        // After this, a later report call would build a new client through getCloudConnectClient.
        releaseCloudConnectClient();
    }


    /**
     * Each of the four features is looked up and reported on its own, so a missing feature or
     * failed report for one does not stop the others; the result starts empty and grows only by
     * successfully reported amounts.
     */
    @Override
    public PendingUsage report(NodeInfo p_NodeInfo,
                               String p_UserId,
                               PendingUsage p_Usage)
    {
        PendingUsage reported = new PendingUsage();
        final long usageInBytes = p_Usage.getPendingBytes();
        final String err = "Cannot report usage [" +
                ByteSizeSpec.format(usageInBytes) + "] for user [" + p_UserId + "]: ";
        final String entitlementId = m_Datastore.getEntitlementId(p_UserId);
        // Without an entitlement id nothing is reported and the empty result is returned.
        if (entitlementId == null) {
            LOG.warn(err + "no entitlement id defined!");
            return reported;
        }
        final String customerName = m_Config.getSafeNetCustomerName();
        // Null when the entitlement cannot be loaded; findSafenetFeature then finds nothing and
        // the method returns after the cap check.
        final HashMap<String, Feature> featureMap =
                                            getFeatureMap(entitlementId, customerName);
        Feature feature = findSafenetFeature(featureMap, FEATURE_CAP_V2);
        if (feature == null) {
            feature = findSafenetFeature(featureMap, FEATURE_CAP);
        }
        if (feature == null) {
            LOG.warn(err + "Feature [" + FEATURE_CAP +
                    "] not found in entitlement [" + entitlementId + "]");
            return reported;
        }
        // The unit comes from the cap feature's name and is reused for ingress and egress;
        // 'usage_gb_total' is parsed as '1gb' by ByteSizeSpec, while a name without a unit gives
        // 1048576.
        final long unit = determineUnit(feature.getName());
        // Integer division drops the remainder: 5,500,000 pending bytes with a 1,048,576 unit give
        // 5, so 5,242,880 bytes are recorded as reported and 257,120 are not included.
        long reportingTotal = p_Usage.getPendingBytes() / unit;
        // Below one unit nothing is sent for the total, but ingress, egress and compute units are
        // still processed.
        if (reportingTotal <= 0) {
            logBelowThreshold(p_UserId, feature.getName(),
                              p_Usage.getPendingBytes(), unit);
        }
        else {
            logReporting(p_UserId,
                         customerName,
                         entitlementId,
                         feature,
                         p_NodeInfo.getUUID(),
                         p_Usage.getPendingBytes(),
                         reportingTotal,
                         unit);
            if(reportUsage(p_UserId,
                           customerName,
                           feature,
                           reportingTotal,
                           p_NodeInfo.getUUID()))
            {
                // Records the whole units converted back to bytes, not the pending amount.
                reported.addReportedBytes(reportingTotal * unit);
            }
        }
        feature = findSafenetFeature(featureMap, FEATURE_INGRESS);
        if (feature != null) {
            // No threshold check here: a zero quotient still goes through reportUsage, which
            // treats zero as success, so zero is added.
            final long reportingIn = p_Usage.getPendingBytesIn() / unit;
            logReporting(p_UserId,
                         customerName,
                         entitlementId,
                         feature,
                         p_NodeInfo.getUUID(),
                         p_Usage.getPendingBytesIn(),
                         reportingIn,
                         unit);
            if(reportUsage(p_UserId,
                           customerName,
                           feature,
                           reportingIn,
                           p_NodeInfo.getUUID()))
            {
                reported.addReportedBytesIn(reportingIn * unit);
            }
        } else {
            logMissingFeature(p_UserId, entitlementId, FEATURE_INGRESS);
        }

        feature = findSafenetFeature(featureMap, FEATURE_EGRESS);
        if (feature != null) {
            final long reportingOut = p_Usage.getPendingBytesOut() / unit;
            logReporting(p_UserId,
                         customerName,
                         entitlementId,
                         feature,
                         p_NodeInfo.getUUID(),
                         p_Usage.getPendingBytesOut(),
                         reportingOut,
                         unit);
            if(reportUsage(p_UserId,
                           customerName,
                           feature,
                           reportingOut,
                           p_NodeInfo.getUUID()))
            {
                reported.addReportedBytesOut(reportingOut * unit);
            }
        } else {
            logMissingFeature(p_UserId, entitlementId, FEATURE_EGRESS);
        }

        feature = findSafenetFeature(featureMap, FEATURE_COMPUTE_UNITS);
        if (feature != null) {
            // Compute units are sent as a raw count, without dividing by the byte unit.
            LOG.info("Reporting compute usage [" + p_Usage.getPendingComputeUnits() +
                    "] user [" + p_UserId +
                    "] customer [" + customerName +
                    "] entitlement id [" + entitlementId +
                    "] feature [" + feature.getName() +
                    "] feature id [" + feature.getId() +
                    "] node uuid [" + p_NodeInfo.getUUID() + "]");
            if(reportUsage(p_UserId,
                           customerName,
                           feature,
                           p_Usage.getPendingComputeUnits(),
                           p_NodeInfo.getUUID()))
            {
                reported.addReportedComputeUnits(p_Usage.getPendingComputeUnits());
            }
        } else {
            logMissingFeature(p_UserId, entitlementId, FEATURE_COMPUTE_UNITS);
        }

        return reported;
    }


    /**
     * Parses Feature name to extract the unit value. The unit value is extracted
     * from patterns like  TOTAL_USAGE_KB or TOTAL_USAGE_MB.
     *
     * @param p_FeatureName The feature name
     *
     * @return Unit value for conversion to feature reporting unit. If the unit
     * value cannot be parsed, the value of '1 mb' will be returned instead.
     */
    static long determineUnit(String p_FeatureName) {
        // Greedy '.*' makes the match use the last '_' followed by optional digits and kb, mb, gb
        // or tb, ignoring case. Example: 'TOTAL_USAGE_10MB' yields group 1 '10' and group 2 'MB',
        // parsed as '10MB'; 'usage_gb_total' yields an empty count that becomes '1'.
        final Pattern p = Pattern.compile(".*_(\\d*)((k|m|g|t)b).*", Pattern.CASE_INSENSITIVE);
        final Matcher m = p.matcher(p_FeatureName);
        String exception = "no or incorrect unit specification";
        if (m.matches()) {
            String num = m.group(1);
            // Once the pattern matches, group 1 is never null because \d* may match empty; the
            // empty case is what maps to a count of one.
            num = num == null  || num.length() == 0 ? "1" : num;
            try {
                String unit = m.group(2);
                return ByteSizeSpec.parse(num + (unit == null ? "" : unit));
            } catch (ParseException ex) {
                // A parse failure falls through to the 1 MB default, with the exception text in
                // the log message.
                exception = ex.toString();
            }
        }
        LOG.info("Unable to parse reporting unit from feature name [" +
                 p_FeatureName + "]: " + exception + ". Setting unit to '1 MB'");
        // 1 MiB, 1048576 bytes, used whenever the name has no parsable unit.
        return 1 * 1024 * 1024;
    }
    
    
    /**
     * Any exception from loading, including Cloud Connect errors, is logged and turned into null
     * instead of reaching report.
     */
    protected HashMap<String,Feature> getFeatureMap(String p_EntitlementId,
                                                    String p_CustomerId)
    {
        try {
            return mapFeatures(p_EntitlementId, p_CustomerId);
        } catch (Exception ex) {
            LOG.warn("Cannot load features for entitlement [" + p_EntitlementId +
                    "] customer [" + p_CustomerId + "]: " + ex.toString());
            return null;
        }
    }


    /**
     * Create a map of Feature objects keyed by feature name. A feature already
     * in the map is only replaced by a usable one.
     *
     * @return Map of Feature objects indexed by feature name
     */
    private HashMap<String,Feature> mapFeatures(String p_EntitlementId,
                                                                   String p_CustomerName)
            throws Exception
    {
        HashMap<String,Feature> featureMap = new HashMap<>();
        Entitlement entitlement = getEntitlement(p_EntitlementId, p_CustomerName);
        for(Product product : entitlement.getProducts()) {
            for (Feature feature : product.getFeatures()) {
                // A name seen for the first time is always stored; a repeat in a later product
                // replaces it only when FeatureHelper.isUsable accepts the new one, so the last
                // usable copy wins and an unusable first copy stays only if no usable one follows.
                if (featureMap.get(feature.getName()) == null ||
                    FeatureHelper.isUsable(feature))
                {
                    featureMap.put(feature.getName(), feature);
                }
            }
        }
        return featureMap;
    }


    private boolean reportUsage(String p_User,
                                String p_CustomerName,
                                Feature p_Feature,
                                long p_Usage,
                                String p_NodeId)
    {
        // Zero usage counts as success without opening a session, so the caller adds zero for it.
        if (p_Usage == 0) {
            return true;
        }
        try {
            // The 'localhost' fallback replaces only the machine id; the last login argument still
            // receives the raw node id, which may be null.
            final String machineId = p_NodeId != null ? p_NodeId : "localhost";
            final String sessionHandle = getCloudConnectClient().login(
                    p_CustomerName,
                    p_User,
                    p_Feature.getId(),
                    machineId,
                    p_NodeId);
            // The usage amount travels with the logout of the session opened just above, on the
            // same shared client.
            getCloudConnectClient().logout(sessionHandle, p_Usage, machineId);
            return true;
        } catch (CloudConnectException ex) {
            LOG.warn("Cannot report usage for feature [" + p_Feature.getName() + "]: " + ex);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Stacktrace:", ex);
            }
            return false;
        }
    }


    /**
     * Get entitlement for the specified entitlement id.
     *
     * @param p_EntitlementId The entitlement id
     *
     * @return Entitlement object; null if none
     *
     * @throws Exception When Entitlement cannot be retrieved
     */
    protected Entitlement getEntitlement(String p_EntitlementId,
                                         String p_CustomerName)
            throws Exception
    {
        // The entitlement id is passed for two parameters of getEntitlements; only the first entry
        // of the returned list is used.
        final List<Entitlement> entitlements =
                                getCloudConnectClient().getEntitlements(
                                p_CustomerName,
                                p_EntitlementId,
                                p_EntitlementId);
        if (LOG.isDebugEnabled()) {
            // Serializing with Jackson's pretty printer happens only when debug logging is on, so
            // its cost is skipped otherwise.
            LOG.debug("Received entitlements " +
                    new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(entitlements));
        }
        return entitlements.isEmpty() ? null : entitlements.get(0);
    }


    /**
     * This returns the CloudConnectClient for use by subclass and not callers of
     * this class. A CloudConnectClient object is assigned to instance variable if
     * one does not already exist.
     *
     * @return CloudConnectClient
     *
     * @throws CloudConnectException On error
     */
    protected synchronized CloudConnectClient getCloudConnectClient()
        throws CloudConnectException
    {
        // Synchronized so concurrent callers share one client instead of each creating one; an
        // IOException from creation is wrapped so callers handle only CloudConnectException.
        if (m_Client == null)
        {
            try {
                m_Client = createCloudConnectClient();
            } catch (IOException ex) {
                throw new CloudConnectException(ErrorCode.UNKNOWN,
                                                "Cannot create cloud connect client",
                                                ex);
            }
        }
        return m_Client;
    }


    /**
     * Overridable factory; getCloudConnectClient calls it once per client lifetime, and again
     * after each release.
     */
    protected CloudConnectClient createCloudConnectClient() throws IOException {
        return new CloudConnectClient();
    }


    /**
     * Releases the client object assigned to instance variable
     */
    protected synchronized void releaseCloudConnectClient() {
        // Clearing the field after destroy lets the next getCloudConnectClient call build a fresh
        // client.
        if (m_Client != null) {
            m_Client.destroy();
            m_Client = null;
        }
    }

    private Feature findSafenetFeature(HashMap<String,Feature> p_FeatureMap,
                                       String p_Pattern) {
        Feature feature = null;
        if (p_FeatureMap != null) {
            for(Map.Entry<String, Feature> entry: p_FeatureMap.entrySet()) {
                // Only lowercase '_gb' and '_mb' are rewritten, and the comparison is exact and
                // case-sensitive; 'usage_mb_in' becomes 'usage_xx_in' and matches FEATURE_INGRESS.
                // If several names normalize to the same key, HashMap iteration order decides
                // which is returned.
                String k = entry.getKey().replace("_gb", "_xx").replace("_mb", "_xx");
                if (k.equals(p_Pattern)) {
                    feature = entry.getValue();
                    break;
                }
            }
        }
        return feature;
    }

    private void logBelowThreshold(String p_UserId, String p_Feature, long p_Usage, long p_UnitSize) {
        // Called only for the total, when its unit quotient is zero.
        LOG.warn("Cannot report '" + p_Feature + "' usage [" + p_Usage +
                "] for user [" + p_UserId + "]. It's smaller than reporting unit [" +
                ByteSizeSpec.formatMinimal(p_UnitSize) + "].");
    }

    private void logReporting(String p_UserId,
                              String p_Customer,
                              String p_EntitlementId,
                              Feature p_Feature,
                              String p_NodeId,
                              long p_Usage,
                              long p_ReportingUsage,
                              long p_Unit)
    {
        // The remainder is the part of p_Usage not covered by whole units; 3 units of 1 MiB out of
        // 3,500,000 bytes leave 354,272 bytes.
        LOG.info("Reporting usage [" + ByteSizeSpec.format(p_Usage) +
                "] as [" + p_ReportingUsage + " x " + ByteSizeSpec.formatMinimal(p_Unit) +
                "] remainder [" + ByteSizeSpec.format(p_Usage - (p_ReportingUsage * p_Unit)) +
                "] user [" +  p_UserId +
                "] customer [" +  p_Customer +
                "] entitlement id [" + p_EntitlementId +
                "] feature [" + p_Feature.getName() +
                "] feature id [" + p_Feature.getId() +
                "] node uuid [" + p_NodeId + "]");
    }

    private void logMissingFeature(String p_UserId, String p_EntitlementId, String p_Feature)  {
        LOG.info("NOT reporting usage for missing feature [" + p_Feature +
                 "] user [" +  p_UserId +
                 "] entitlement id [" + p_EntitlementId + "]");
    }
}
