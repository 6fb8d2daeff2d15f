/*
 * Tests usage collection against a NodeApiServer that serves a session journal written into a
 * temporary directory. Each test builds a Guice injector from the application's module, with
 * AppConfig and sometimes the reporter replaced, and runs the collector, the reporting daemon or
 * the node info query against that node. Assertions check the collector context's iteration token,
 * usage and workload data, and the states the service state checkers report. Two tests replace the
 * node: a JDK HttpServer serves fixed pages to cover the end of paging, and a listener that never
 * accepts covers the connect timeout.
 */
package com.solrafen.aura.usage.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solrafen.aura.ApplicationFactory;
import com.solrafen.aura.ReportingDaemon;
import com.solrafen.aura.UsageCollector;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.daemon.ReportingDaemonImpl;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.discovery.NodeInfoCollector;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;
import com.solrafen.aura.model.WorkloadData;
import com.solrafen.aura.nodestatus.ServiceState;
import com.solrafen.aura.nodestatus.ServiceStateChecker;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import nodeapi.NodeApiServer;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collection job against the node API replacement, and against nodes that answer otherwise.
 */
class RestUsageCollectorTest {

    /**
     * Five journal lines: alice has one completed session each way, and bob has a completed
     * incoming session and a failed outgoing one. The running outgoing session names user x with
     * client_user bob, and it is the only one with rates.
     */
    private static final String SESSIONS =
        "{\"user\":\"alice\",\"direction\":\"incoming\",\"status\":\"completed\",\"bytes_transferred\":500000000}\n"
        + "{\"user\":\"alice\",\"direction\":\"outgoing\",\"status\":\"completed\",\"bytes_transferred\":200000000}\n"
        + "{\"user\":\"x\",\"client_user\":\"bob\",\"direction\":\"outgoing\",\"status\":\"running\","
        + "\"bytes_transferred\":300000000,\"target_rate\":50000,\"minimum_rate\":1000}\n"
        + "{\"user\":\"bob\",\"direction\":\"incoming\",\"status\":\"completed\",\"bytes_transferred\":3000000000}\n"
        + "{\"user\":\"bob\",\"direction\":\"outgoing\",\"status\":\"failed\",\"bytes_transferred\":1000}\n";

    /**
     * JUnit creates a fresh directory for each test, so the journal and the AppConfig directory
     * never carry over between tests.
     */
    @TempDir
    Path m_Dir;

    /**
     * Null in tests that never call injector, which build their config through configured alone.
     */
    private NodeApiServer m_Node;

    /**
     * Records the pending usage handed to the reporter, per user; reports nothing.
     */
    static class RecordingReporter implements UsageReporter {
        /**
         * A TreeMap keeps users sorted, so a single toString comparison checks all users at once.
         */
        final Map<String, String> m_Pending = new TreeMap<>();

        @Override
        public PendingUsage report(NodeInfo p_Node, String p_User, PendingUsage p_Usage) {
            // Each value becomes "in/out/compute", e.g. "42/0/0" for 42 incoming bytes and nothing
            // else.
            m_Pending.put(p_User, p_Usage.getPendingBytesIn() + "/" + p_Usage.getPendingBytesOut()
                                  + "/" + p_Usage.getPendingComputeUnits());
            // A new PendingUsage is returned in place of the argument; the assertions only look at
            // what was recorded before this return.
            return new PendingUsage();
        }

        @Override
        public void destroy() {
        }
    }

    @AfterEach
    void stopNode() {
        if (m_Node != null) {
            m_Node.stop();
        }
    }

    private Injector injector(String p_Config, Module p_Override) throws Exception {
        return injector("", null, p_Config, p_Override);
    }

    /**
     * The node starts only on the first call in a test, when the journal does not exist yet. Later
     * calls reuse that node and journal, and their p_Auth is ignored.
     */
    private Injector injector(String p_UserInfo, String p_Auth, String p_Config, Module p_Override)
        throws Exception {
        Path journal = m_Dir.resolve("journal");
        if (!Files.exists(journal)) {
            Files.writeString(journal, SESSIONS);
            // Port 0 lets the system choose a free port, which getPort reads back for target.host.
            m_Node = new NodeApiServer(0, journal, "node-uuid", "node1", 2, p_Auth, null);
            m_Node.start();
        }
        // p_UserInfo such as "admin:s3cret@" goes in front of the host, so credentials travel in
        // the target address.
        return configured("target.host=" + p_UserInfo + "localhost:" + m_Node.getPort() + "\n" + p_Config,
                          p_Override);
    }

    private Injector configured(String p_Props, Module p_Override) throws Exception {
        AppConfig config = new AppConfig(m_Dir.toFile(),
            new ByteArrayInputStream(p_Props.getBytes(StandardCharsets.ISO_8859_1)));
        // Modules.override lets the AppConfig built on the temporary directory, and the test's own
        // bindings, replace what GuiceModule binds.
        return Guice.createInjector(Modules.override(new ApplicationFactory.GuiceModule())
            .with(p_Binder -> p_Binder.bind(AppConfig.class).toInstance(config), p_Override));
    }

    @Test
    void daemonReportsCompletedUsageAndResumesAfterRestart() throws Exception {
        RecordingReporter first = new RecordingReporter();
        ((ReportingDaemonImpl) injector("", p_Binder -> p_Binder.bind(UsageReporter.class).toInstance(first))
            .getInstance(ReportingDaemon.class)).runAllTasksOnce();
        // The failed outgoing session counts toward bob's 1000 bytes out. bob's running session
        // adds nothing, and no compute units reach the reporter.
        assertEquals("{alice=500000000/200000000/0, bob=3000000000/1000/0}", first.m_Pending.toString());

        Files.writeString(m_Dir.resolve("journal"),
            "{\"user\":\"carol\",\"direction\":\"incoming\",\"status\":\"completed\",\"bytes_transferred\":42}\n",
            StandardOpenOption.APPEND);
        RecordingReporter second = new RecordingReporter();
        ((ReportingDaemonImpl) injector("", p_Binder -> p_Binder.bind(UsageReporter.class).toInstance(second))
            .getInstance(ReportingDaemon.class)).runAllTasksOnce();
        assertEquals("{carol=42/0/0}", second.m_Pending.toString());
    }

    @Test
    void pollsEveryPageAndCountsCompletedSessionsOnly() throws Exception {
        Injector injector = injector("usage.network.capacity=1G\n", p_Binder -> { });
        UsageCollector.CollectorContext context = new UsageCollector.CollectorContext(
            injector.getInstance(AppConfig.class).getNodeConfig()[0]);
        injector.getInstance(UsageCollector.class).collectUsage(context);

        // Five journal lines were read, and the token left after the last page is
        // 0000000000000005.
        assertEquals("0000000000000005", context.getIterationToken());
        UsageData usage = context.getUsageData();
        assertEquals(500000000L, usage.getBytesTransferred().get("alice").getIn());
        assertEquals(200000000L, usage.getBytesTransferred().get("alice").getOut());
        assertEquals(3000000000L, usage.getBytesTransferred().get("bob").getIn());
        assertEquals(1000L, usage.getBytesTransferred().get("bob").getOut());
        // 1G bits/s carry 134217728 bytes a second: 3 + 1 units for alice, 22 + 0 for bob
        assertEquals(4L, usage.getComputeUnits().get("alice").getUnits());
        assertEquals(22L, usage.getComputeUnits().get("bob").getUnits());
        // A round trip through Java serialization must keep the compute units equal.
        assertEquals(usage.getComputeUnits(), SerializationUtils.roundtrip(usage).getComputeUnits());
        WorkloadData workload = context.getWorkloadData();
        assertEquals(0L, workload.getActiveSessionsIn());
        // Only the running session is active, and it counts as outgoing although its user field is
        // x.
        assertEquals(1L, workload.getActiveSessionsOut());
        // Completed counts include the failed outgoing session: alice in and bob in, then alice
        // out and bob's failed out.
        assertEquals(2L, workload.getCompletedSessionsIn());
        assertEquals(2L, workload.getCompletedSessionsOut());
        // The expected rates are the journal's target_rate 50000 and minimum_rate 1000, each
        // multiplied by 1000.
        assertEquals(50000000L, workload.getTargetRate());
        assertEquals(1000000L, workload.getMinRate());
        assertEquals(ServiceState.HEALTHY,
            injector.getInstance(ServiceStateChecker.CentralDaemon.class).checkState().getState());
    }

    @Test
    void apiErrorKeepsTokenAndMarksCentralDaemon() throws Exception {
        Injector injector = injector("", p_Binder -> { });
        NodeConfig node = injector.getInstance(AppConfig.class).getNodeConfig()[0];
        UsageCollector.CollectorContext context = new UsageCollector.CollectorContext(node);
        // The node does not accept this token, so collection fails before it reads any sessions.
        context.setIterationToken("00000000000000ff");
        injector.getInstance(UsageCollector.class).collectUsage(context);

        // The node configuration keeps the token it started from after the failure, and the
        // failure marks the central daemon as ERROR.
        assertEquals("00000000000000ff", node.getSessionIterationToken());
        assertFalse(context.getUsageData().getBytesTransferred().containsKey("alice"));
        assertEquals(ServiceState.ERROR,
            injector.getInstance(ServiceStateChecker.CentralDaemon.class).checkState().getState());
    }

    @Test
    void basicCredentialsAreSentToTheNode() throws Exception {
        Injector injector = injector("admin:s3cret@", "admin:s3cret", "", p_Binder -> { });
        UsageCollector.CollectorContext context = new UsageCollector.CollectorContext(
            injector.getInstance(AppConfig.class).getNodeConfig()[0]);
        injector.getInstance(UsageCollector.class).collectUsage(context);
        assertEquals("0000000000000005", context.getIterationToken());
        assertEquals(ServiceState.HEALTHY,
            injector.getInstance(ServiceStateChecker.NodeDaemon.class).checkState().getState());

        // The node started above still requires admin:s3cret, so the wrong password fails. The
        // token then stays null and the node daemon reports ERROR.
        Injector wrong = injector("admin:wrong@", null, "", p_Binder -> { });
        context = new UsageCollector.CollectorContext(wrong.getInstance(AppConfig.class).getNodeConfig()[0]);
        wrong.getInstance(UsageCollector.class).collectUsage(context);
        assertNull(context.getIterationToken());
        assertEquals(ServiceState.ERROR,
            wrong.getInstance(ServiceStateChecker.NodeDaemon.class).checkState().getState());
    }

    @Test
    void pageWithoutSessionsEndsPollingAndActiveSessionsStayOutOfTotals() throws Exception {
        // The first page reports one more result, and the second has no session_info at all, which
        // must end paging. dave's status is upper case.
        String[] pages = {
            "{\"session_info_result\":{\"iteration_token\":\"0000000000000001\",\"remaining_result_count\":1,"
                + "\"session_info\":[{\"user\":\"dave\",\"direction\":\"incoming\",\"status\":\"RUNNING\","
                + "\"bytes_transferred\":700}]}}",
            "{\"session_info_result\":{\"iteration_token\":\"0000000000000002\",\"remaining_result_count\":0}}" };
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // a request past the last page finds none and gets its connection closed
        server.createContext("/", p_Exchange -> {
            byte[] body = pages[requests.getAndIncrement()].getBytes(StandardCharsets.UTF_8);
            p_Exchange.sendResponseHeaders(200, body.length);
            p_Exchange.getResponseBody().write(body);
            p_Exchange.close();
        });
        server.start();
        try {
            Injector injector = configured("target.host=localhost:" + server.getAddress().getPort(), p_Binder -> { });
            UsageCollector.CollectorContext context = new UsageCollector.CollectorContext(
                injector.getInstance(AppConfig.class).getNodeConfig()[0]);
            injector.getInstance(UsageCollector.class).collectUsage(context);
            // Exactly two requests prove that the page without sessions stopped polling; a third
            // request would run past the array.
            assertEquals(2, requests.get());
            assertEquals("0000000000000002", context.getIterationToken());
            // The running session is left out of the byte totals but still counts as one active
            // incoming session.
            assertFalse(context.getUsageData().getBytesTransferred().containsKey("dave"));
            assertEquals(1L, context.getWorkloadData().getActiveSessionsIn());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void nodeThatDoesNotAnswerTheConnectionTimesOut() throws Exception {
        // a listener whose backlog is full leaves further connection attempts unanswered
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket first = new Socket(); Socket second = new Socket()) {
            // Neither connection is ever accepted, and together they fill the queue of a backlog
            // of 1.
            first.connect(listener.getLocalSocketAddress());
            second.connect(listener.getLocalSocketAddress());
            Injector injector = configured("target.host=localhost:" + listener.getLocalPort()
                                           + "\npolling.connecttimeout=1s", p_Binder -> { });
            NodeConfig node = injector.getInstance(AppConfig.class).getNodeConfig()[0];
            // With a 1s connect timeout the query should give up and return null. The 20s bound
            // fails the test rather than letting it hang.
            assertNull(assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> injector.getInstance(NodeInfoCollector.class).queryNodeInfo(node)));
        }
    }
}
