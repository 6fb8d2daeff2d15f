/*
 * Checks SafeNetUsageReporter.report through a CloudConnectClient subclass that accepts everything
 * and records what is reported. report builds the reporter from a default AppConfig and a
 * SimpleDatastore over AzureTables.NoOp, and puts the given client in through
 * createCloudConnectClient. The entitlement lookup gives null for nobody and entitlement-1 for
 * anyone else. The tests cover which features get used, how bytes are rounded down to whole units
 * of each feature, and what comes back as reported when nothing can be sent.
 */
package com.solrafen.aura.safenet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrafen.aura.AzureTables;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.datastore.SimpleDatastore;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.safenet.cloudconnect.CloudConnectClient;
import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Feature;
import com.sfnt.saas.common.entitlement.Product;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of reporting to SafeNet, through a client of the test's own.
 */
class SafeNetUsageReporterTest {

    /**
     * Binary units: MB is 2^20 and GB is 2^30 bytes, matching what determineUnit is expected to
     * return.
     */
    private static final long MB = 1L << 20;
    private static final long GB = 1L << 30;

    @TempDir
    Path m_Dir;

    /**
     * Accepts every request and records the usage reported per feature id.
     */
    static class AcceptingClient extends CloudConnectClient {
        final List<Feature> m_Features = new ArrayList<>();
        /**
         * Keyed by session handle, which login returns as the feature id, so each entry maps a
         * feature to the amount sent at logout. A TreeMap gives a sorted toString for comparison.
         */
        final Map<String, Long> m_Reported = new TreeMap<>();

        @Override
        public List<Entitlement> getEntitlements(String p_Customer, String p_EntitlementId, String p_Key) {
            // Every entitlement lookup returns one product holding m_Features, so each test
            // chooses the features by filling that list.
            return List.of(new Entitlement(List.of(new Product(m_Features))));
        }

        @Override
        public String login(String p_Customer, String p_User, String p_FeatureId, String p_MachineId,
                            String p_NodeId) {
            return p_FeatureId;
        }

        @Override
        public void logout(String p_SessionHandle, long p_Usage, String p_MachineId) {
            m_Reported.put(p_SessionHandle, p_Usage);
        }
    }

    private PendingUsage report(CloudConnectClient p_Client, String p_User, PendingUsage p_Usage) {
        AppConfig config = new AppConfig(m_Dir.toFile());
        AzureTables tables = new AzureTables.NoOp() {
            @Override
            public String getEntitlementId(String p_Name) {
                return "nobody".equals(p_Name) ? null : "entitlement-1";
            }
        };
        SafeNetUsageReporter reporter =
            new SafeNetUsageReporter(config, new SimpleDatastore(config, tables, null), false) {
                @Override
                protected CloudConnectClient createCloudConnectClient() throws IOException {
                    // A null p_Client falls back to the reporter's own client. The last test
                    // expects that path to report nothing under the default config.
                    return p_Client == null ? super.createCloudConnectClient() : p_Client;
                }
            };
        return reporter.report(new NodeInfo("node-uuid"), p_User, p_Usage);
    }

    @Test
    void reportsWholeUnitsOfPreferredFeatures() {
        AcceptingClient client = new AcceptingClient();
        client.m_Features.add(new Feature("cap", "azure_usage_cap_mb", true));
        client.m_Features.add(new Feature("total", "usage_gb_total", true));
        client.m_Features.add(new Feature("in", "usage_gb_in", true));
        client.m_Features.add(new Feature("out", "usage_gb_out", true));
        client.m_Features.add(new Feature("units", "compute_units", true));
        // Pending are 2.5 GB in total, 1.5 GB in, 1 GB out and 7 compute units, with nothing
        // reported yet.
        PendingUsage pending = new PendingUsage(5 * GB / 2, 0, 3 * GB / 2, 0, GB, 0, 7, 0);

        PendingUsage reported = report(client, "alice", pending);

        // With the gb features present the cap feature is not used. total reports floor(2.5) = 2,
        // in reports floor(1.5) = 1, out reports 1 and units 7. The returned amounts are the whole
        // units actually sent: 2 GB, 1 GB and 1 GB.
        assertEquals("{in=1, out=1, total=2, units=7}", client.m_Reported.toString());
        assertEquals(2 * GB, reported.getReportedBytes());
        assertEquals(GB, reported.getReportedBytesIn());
        assertEquals(GB, reported.getReportedBytesOut());
        assertEquals(7L, reported.getReportedComputeUnits());
        // Subtracting what was reported leaves the fractions, 0.5 GB total and 0.5 GB in, pending
        // for a later report.
        pending.adjustReportedAmounts(reported, false);
        assertEquals(GB / 2, pending.getPendingBytes());
        assertEquals(GB / 2, pending.getPendingBytesIn());
    }

    @Test
    void olderCapFeatureAloneReportsInItsUnit() {
        AcceptingClient client = new AcceptingClient();
        client.m_Features.add(new Feature("cap", "azure_usage_cap_mb", true));
        // With only the cap feature, 3.5 MB is reported as 3 whole MB. In, out and compute units
        // have no feature, so they report 0.
        PendingUsage reported = report(client, "alice", new PendingUsage(7 * MB / 2, 0, 7 * MB / 2, 0, 0, 0, 3, 0));
        assertEquals("{cap=3}", client.m_Reported.toString());
        assertEquals(3 * MB, reported.getReportedBytes());
        assertEquals(0L, reported.getReportedBytesIn());
        assertEquals(0L, reported.getReportedComputeUnits());

        client.m_Reported.clear();
        // Half an MB is less than one unit, so no logout is made and nothing counts as reported.
        reported = report(client, "alice", new PendingUsage(MB / 2, 0, 0, 0, 0, 0, 0, 0));
        assertEquals("{}", client.m_Reported.toString());
        assertEquals(0L, reported.getReportedBytes());
    }

    @Test
    void unitComesFromFeatureName() {
        // The unit comes from the size token in the name: gb or mb, multiplied by a number written
        // before it, so 10gb is 10 GB. An unknown token falls back to MB.
        assertEquals(GB, SafeNetUsageReporter.determineUnit("usage_gb_total"));
        assertEquals(MB, SafeNetUsageReporter.determineUnit("azure_usage_cap_mb"));
        assertEquals(10 * GB, SafeNetUsageReporter.determineUnit("usage_10gb_total"));
        assertEquals(MB, SafeNetUsageReporter.determineUnit("azure_usage_cap_xx"));
    }

    @Test
    void nothingIsReportedWithoutEntitlementOrWhenRefused() {
        AcceptingClient client = new AcceptingClient();
        client.m_Features.add(new Feature("total", "usage_gb_total", true));
        PendingUsage pending = new PendingUsage(3 * GB, 0, 3 * GB, 0, 0, 0, 0, 0);
        // A user without an entitlement id reports nothing and makes no logout. With the
        // reporter's own client and the default config, the report also comes back 0.
        assertEquals(0L, report(client, "nobody", pending).getReportedBytes());
        assertEquals("{}", client.m_Reported.toString());
        assertEquals(0L, report(null, "alice", pending).getReportedBytes());
    }
}
