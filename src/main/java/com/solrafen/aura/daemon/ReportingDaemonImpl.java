/*
 * Runs a background loop that, on each cycle, gives every configured node one reporting pass and
 * then waits out the rest of the reporting period. Each pass collects usage and health data into a
 * per-node context, hands usage to the datastore and workload data to the workload reporter, and
 * saves the session iteration token. Every so often a pass also re-reports pending usage. The node
 * tasks are built once in the constructor, so the node list is fixed for the life of the instance.
 * runAllTasksOnce makes a single pass outside the loop and then destroys the collector, the
 * reporters and the datastore.
 */
package com.solrafen.aura.daemon;

import com.solrafen.aura.Datastore;
import com.solrafen.aura.HealthChecker;
import com.solrafen.aura.ReportingDaemon;
import com.solrafen.aura.UsageCollector;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.WorkloadReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.nodestatus.NodeStateReport;
import com.castify.common.daemon.DaemonThread;
import com.castify.common.util.clock.Clock;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This daemon regularly reports usage and pending usages.
 *
 */
public class ReportingDaemonImpl extends DaemonThread implements ReportingDaemon {

    private static final Logger LOG = LoggerFactory.getLogger(ReportingDaemonImpl.class);

    private final Clock m_Clock;
    private final Datastore m_Datastore;
    private final AppConfig m_AppConfig;
    private final UsageCollector m_UsageCollector;
    private final UsageReporter m_UsageReporter;
    private final WorkloadReporter m_WorkloadReporter;
    private final HealthChecker m_HealthChecker;
    /**
     * One task per entry of the node configuration, in configuration order; each task keeps its
     * own state across cycles.
     */
    private final NodeTask[] m_Tasks;


    @Inject
    public ReportingDaemonImpl(Clock p_Clock,
                               AppConfig p_AppConfig,
                               Datastore p_Datastore,
                               UsageCollector p_UsageCollector,
                               UsageReporter p_UsageReporter,
                               WorkloadReporter p_WorkloadReporter,
                               HealthChecker p_HealthChecker) {
        super("ReportingDaemon");
        m_Clock = p_Clock;
        m_Datastore = p_Datastore;
        m_AppConfig = p_AppConfig;
        m_UsageCollector = p_UsageCollector;
        m_UsageReporter = p_UsageReporter;
        m_WorkloadReporter = p_WorkloadReporter;
        m_HealthChecker = p_HealthChecker;
        // Must stay after the field assignments, because createTasks reads m_AppConfig and each
        // NodeTask constructor calls m_Datastore.
        m_Tasks = createTasks();
    }

    /**
     * Creates one task per configured node.
     *
     * @return the node tasks
     */
    private NodeTask[] createTasks() {
        NodeConfig[] nodes = m_AppConfig.getNodeConfig();
        NodeTask[] tasks = new NodeTask[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            tasks[i] = new NodeTask(nodes[i]);
        }
        return tasks;
    }

    @Override
    protected void daemonRun() {
        LOG.info("Reporting Daemon starting");
        // The datastore is initialised once, before the first task runs.
        m_Datastore.init();
        while (isRunning()) {
            long start = m_Clock.currentTimeMillis();
            for (NodeTask task : m_Tasks) {
                // Re-checked between nodes so a stop request does not have to wait for all
                // remaining nodes in the cycle.
                if (!isRunning()) {
                    break;
                }
                task.run();
            }
            // The time the cycle took is subtracted from the period, e.g. a 60000 ms period and a
            // 15000 ms cycle give a 45000 ms wait; if the cycle overran, sleep is zero or negative
            // and the next cycle starts at once.
            long sleep = m_AppConfig.getReportingPeriod().getMillis() - (m_Clock.currentTimeMillis() - start);
            if (sleep > 0) {
                waitFor(sleep);
            }
        }
    }

    @Override
    public void runAllTasksOnce() {
        for (NodeTask task : m_Tasks) {
            task.run();
        }
        // After this single pass the collector, reporters and datastore are destroyed, so they
        // cannot be used for further runs.
        cleanup();
    }

    @Override
    protected void cleanup() {
        m_UsageCollector.destroy();
        m_UsageReporter.destroy();
        m_WorkloadReporter.destroy();
        m_Datastore.destroy();
    }


    /**
     * Handles collection and reporting of usage data for a single node
     */
    private class NodeTask implements Runnable {

        /**
         * Carries the node config and holds the usage and workload data between collecting and
         * reporting; both are cleared after they are handed on.
         */
        private final UsageCollector.CollectorContext m_Context;
        /**
         * When the next cleanup is due. Long.MIN_VALUE means the cleanup has never run, so the
         * first cycle always passes the due check.
         */
        private long m_NextPendingUsageCleanupTs = Long.MIN_VALUE;

        public NodeTask(NodeConfig p_NodeConfig) {
            m_Context = new UsageCollector.CollectorContext(p_NodeConfig);
            // Copies the token the datastore holds for this host into the node config before any
            // collection for it runs.
            m_Datastore.loadSessionIterationToken(p_NodeConfig);
        }


        /**
         * <ol>
         *     <li>Collect usage data</li>
         *     <li>Collect node health state</li>
         *     <li>Update usage</li>
         *     <li>Report workload data</li>
         *     <li>Store session iteration token</li>
         *     <li>Report pending usage when due</li>
         * </ol>
         */
        @Override
        public void run() {
            NodeInfo nodeInfo = m_Datastore.getNodeInfo(m_Context.getNodeConfig());
            // Without node info the whole pass for this node is skipped, before anything is
            // collected; the next cycle tries again.
            if (nodeInfo == null) {
                LOG.warn("No node info available, aborting reporting cycle. Will retry in next cycle.");
                return;
            }

            // fetch usage data into the context
            m_UsageCollector.collectUsage(m_Context);

            // check node health
            NodeStateReport statusReport = m_HealthChecker.getStateReport();
            // The health report travels inside the workload data, so it is sent by the workload
            // report below.
            m_Context.getWorkloadData().setNodeStateReport(statusReport);
            LOG.info("Node health: " + statusReport);

            // update usage and store in (local) datastore if necessary
            m_Datastore.updateUsage(nodeInfo, m_Context.getUsageData(), m_UsageReporter);
            // Cleared once the datastore has taken the amounts, so the next collection does not
            // add the same usage again.
            m_Context.getUsageData().clear();

            // report workload/metrics
            m_WorkloadReporter.report(nodeInfo, m_Context.getWorkloadData());
            // Cleared after reporting so workload data from this cycle is not sent again with the
            // next one.
            m_Context.getWorkloadData().clear();

            // update session iteration token
            m_Datastore.storeSessionIterationToken(m_Context.getNodeConfig());

            // Run pending usage cleanup?
            if (m_Clock.currentTimeMillis() >= m_NextPendingUsageCleanupTs) {
                // On the first due run the schedule is anchored to now; without this, adding the
                // period to Long.MIN_VALUE would still leave the due time in the past, and the
                // cleanup would run on every cycle.
                if (m_NextPendingUsageCleanupTs == Long.MIN_VALUE) {
                    m_NextPendingUsageCleanupTs = m_Clock.currentTimeMillis();
                }
                m_Datastore.reportPendingUsage(nodeInfo, m_UsageReporter);
                // The period is added to the previous due time, not to now: due 3601000 ms with a
                // 3600000 ms period gives 7201000 ms, and if the clock is already past that, the
                // next cycle runs the cleanup again until it catches up.
                m_NextPendingUsageCleanupTs += m_AppConfig.getPendingUsageCleanupPeriod().getMillis();
            }
        }
    }
}
