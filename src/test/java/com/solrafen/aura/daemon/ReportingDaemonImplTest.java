/*
 * Checks when ReportingDaemonImpl re-reports pending usage under usage.reporting.cleanup.period.
 * The daemon's clock reads RecordingDatastore.m_Now, its collector and workload reporter do
 * nothing, and cleanup is overridden to do nothing. Each call to reportPendingUsage is recorded as
 * the hour in which it happened.
 */
package com.solrafen.aura.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrafen.aura.Datastore;
import com.solrafen.aura.UsageCollector;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.WorkloadReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;
import com.solrafen.aura.model.WorkloadData;
import com.solrafen.aura.nodestatus.NodeStateReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The re-report schedule of pending usage.
 */
class ReportingDaemonImplTest {

    /**
     * One hour in milliseconds, the same length as the configured cleanup period of 1h.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Knows one node and records when pending usage is re-reported.
     */
    private static class RecordingDatastore implements Datastore {
        /**
         * Hours, as m_Now / HOUR, at which reportPendingUsage was called.
         */
        final List<Long> m_ReReports = new ArrayList<>();
        /**
         * Set by the test before each cycle and read by the daemon's clock lambda, so time moves
         * only when the test moves it.
         */
        long m_Now;

        @Override
        public void init() {
        }

        @Override
        public NodeInfo getNodeInfo(NodeConfig p_NodeConfig) {
            return new NodeInfo("node-uuid");
        }

        @Override
        public void loadSessionIterationToken(NodeConfig p_NodeConfig) {
        }

        @Override
        public void storeSessionIterationToken(NodeConfig p_NodeConfig) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public String getEntitlementId(String p_User) {
            return null;
        }

        @Override
        public void updateUsage(NodeInfo p_Node, UsageData p_UsageData, UsageReporter p_UsageReporter) {
        }

        @Override
        public void reportPendingUsage(NodeInfo p_Node, UsageReporter p_UsageReporter) {
            m_ReReports.add(m_Now / HOUR);
        }
    }

    @Test
    void pendingUsageIsReReportedOncePerPeriod() throws Exception {
        AppConfig config = new AppConfig(new File("."), new ByteArrayInputStream(
            "target.host=node1\nusage.reporting.cleanup.period=1h\n".getBytes(StandardCharsets.ISO_8859_1)));
        RecordingDatastore datastore = new RecordingDatastore();
        ReportingDaemonImpl daemon = new ReportingDaemonImpl(
            () -> datastore.m_Now, config, datastore,
            new UsageCollector() {
                @Override
                public void collectUsage(CollectorContext p_Context) {
                }

                @Override
                public void destroy() {
                }
            },
            null,
            new WorkloadReporter() {
                @Override
                public void report(NodeInfo p_Node, WorkloadData p_Workload) {
                }

                @Override
                public void destroy() {
                }
            },
            NodeStateReport::new) {
            @Override
            protected void cleanup() {
            }
        };
        // Cycles run at 5:00, 5:30, 5:59, 6:00, 6:30, 7:01, 7:30 and 8:00, and the expected
        // re-reports are in hours 5, 6, 7 and 8. A re-report happens once for each period window
        // of the clock, not after a fixed delay. 8:00 is only 59 minutes after 7:01, yet it
        // re-reports because it falls in a new hour, while 5:59 does not.
        for (long minutes : new long[] { 0, 30, 59, 60, 90, 121, 150, 180 }) {
            datastore.m_Now = 5 * HOUR + minutes * 60_000L;
            daemon.runAllTasksOnce();
        }
        assertEquals(List.of(5L, 6L, 7L, 8L), datastore.m_ReReports);
    }
}
