/*
 * Runs AzureTables, the Datastore and the daemon against TableServiceServer, a local table service
 * started once for the whole class. Each test builds a Guice injector from
 * ApplicationFactory.GuiceModule with only AppConfig overridden. That config is read from a string
 * that always carries the storage connect string, so the production wiring is used but points at
 * the local service. Rows are written and read back directly through CloudTableClient to check
 * what the code stored. The tests cover usage building up from a node journal, pending counters
 * moving to reported ones, concurrent writers, and entitlement lookup.
 */
package com.solrafen.aura.aztables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrafen.aura.ApplicationFactory;
import com.solrafen.aura.AzureTables;
import com.solrafen.aura.Datastore;
import com.solrafen.aura.ReportingDaemon;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.daemon.ReportingDaemonImpl;
import com.solrafen.aura.datastore.PendingUsage;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;
import com.microsoft.windowsazure.services.core.storage.CloudStorageAccount;
import com.microsoft.windowsazure.services.table.client.CloudTableClient;
import com.microsoft.windowsazure.services.table.client.DynamicTableEntity;
import com.microsoft.windowsazure.services.table.client.EntityProperty;
import com.microsoft.windowsazure.services.table.client.TableOperation;
import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nodeapi.NodeApiServer;
import tableservice.TableServiceServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage and workload in Azure Table storage, against the table service replacement.
 */
class AzureTablesImplTest {

    /**
     * Shared by every test, so rows written by one test stay in the tables for the others. For
     * that reason each test works on its own user names.
     */
    private static TableServiceServer s_Tables;

    @TempDir
    Path m_Dir;

    @BeforeAll
    static void startTables() throws Exception {
        // Port 0 makes the server choose a free port, which connectString reads back through
        // getPort.
        s_Tables = new TableServiceServer(0);
        s_Tables.start();
    }

    @AfterAll
    static void stopTables() {
        s_Tables.stop();
    }

    private static String connectString() {
        // Built on each call, because the port is only known once the server has started.
        return "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
               + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
               + "TableEndpoint=http://127.0.0.1:" + s_Tables.getPort() + "/devstoreaccount1";
    }

    private Injector injector(String p_Config) throws Exception {
        // The connect string comes first and p_Config is appended, so a test adds keys such as
        // target.host without repeating the storage setting.
        String props = "azure.storage=" + connectString() + "\n" + p_Config;
        AppConfig config = new AppConfig(m_Dir.toFile(),
            new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
        // Modules.override replaces only the AppConfig binding, and every other binding comes from
        // the application module.
        return Guice.createInjector(Modules.override(new ApplicationFactory.GuiceModule())
            .with(p_Binder -> p_Binder.bind(AppConfig.class).toInstance(config)));
    }

    /**
     * Looks up the row by p_Key's partition and row key and maps it to p_Key's class. The key
     * object must therefore be of the entity type stored in that table.
     */
    private static <T extends TableServiceEntity> T retrieve(String p_Table, T p_Key) throws Exception {
        CloudTableClient client = CloudStorageAccount.parse(connectString()).createCloudTableClient();
        return client.execute(p_Table, TableOperation.retrieve(p_Key.getPartitionKey(), p_Key.getRowKey(),
                                                               p_Key.getClass())).getResultAsType();
    }

    /**
     * NodeWorkloadEntity has no nullary constructor, so its row is read as a dynamic entity.
     */
    private static Map<String, EntityProperty> workload(String p_NodeUuid) throws Exception {
        // The entity is built only to derive the partition and row key of the node's workload row.
        NodeWorkloadEntity key = new NodeWorkloadEntity(p_NodeUuid);
        DynamicTableEntity row = CloudStorageAccount.parse(connectString()).createCloudTableClient()
            .execute(AzureTables.WORKLOAD_TABLE, TableOperation.retrieve(key.getPartitionKey(), key.getRowKey(),
                                                                       DynamicTableEntity.class))
            .getResultAsType();
        // Returns the raw properties, which the assertions look up by name.
        return row.getProperties();
    }

    @Test
    void cyclesKeepUsageAndWorkloadInTables() throws Exception {
        // Seeds a UserCredential row for alice with a random entitlement id before any cycle runs.
        UserCredentialEntity credential = new UserCredentialEntity("alice");
        credential.setSafeNetFullEntitlementId(UUID.randomUUID());
        CloudStorageAccount.parse(connectString()).createCloudTableClient()
            .execute("UserCredential", TableOperation.insert(credential));
        Path journal = m_Dir.resolve("journal");
        // The journal holds one completed incoming session of 5000000 bytes, and one running
        // outgoing session of 7 bytes with target rate 100. The assertions expect only the
        // completed session as pending usage. They expect the running one to show as one active
        // outgoing session, with an aggregate target rate of 100000.
        Files.writeString(journal,
            "{\"user\":\"alice\",\"direction\":\"incoming\",\"status\":\"completed\",\"bytes_transferred\":5000000}\n"
            + "{\"user\":\"alice\",\"direction\":\"outgoing\",\"status\":\"running\",\"bytes_transferred\":7,\"target_rate\":100}\n");
        // Serves the journal as a node with uuid node-uuid-1 and hostname node1, the values the
        // workload assertions read back. Port 0 picks a free port.
        NodeApiServer node = new NodeApiServer(0, journal, "node-uuid-1", "node1", 10, null, null);
        node.start();
        try {
            // The trap daemon check runs the command true, which exits 0, so the workload row is
            // expected to report TRAP_DAEMON: HEALTHY.
            String config = "target.host=localhost:" + node.getPort() + "\ntrapd.check=true\n";
            ((ReportingDaemonImpl) injector(config).getInstance(ReportingDaemon.class)).runAllTasksOnce();
            // The rows are read right after runAllTasksOnce. The test relies on that call
            // finishing the cycle's writes before it returns.
            UsageEntity usage = retrieve(AzureTables.USAGE_TABLE, new UsageEntity("alice"));
            // All 5000000 pending bytes are inbound and nothing is reported yet. The running
            // outgoing session's 7 bytes are not counted.
            assertEquals(5000000L, usage.getSafeNetPendingBytes());
            assertEquals(5000000L, usage.getSafeNetPendingBytesIn());
            assertEquals(0L, usage.getSafeNetReportedBytes());
            Map<String, EntityProperty> workload = workload("node-uuid-1");
            assertEquals("node1", workload.get("Hostname").getValueAsString());
            assertEquals(1L, workload.get("ActiveSessionsOut").getValueAsLong());
            assertEquals(100000L, workload.get("AggTargetRate").getValueAsLong());
            assertTrue(workload.get("Healthy").getValueAsBoolean());
            assertTrue(workload.get("ServiceState").getValueAsString().contains("TRAP_DAEMON: HEALTHY"));

            // Appends a completed outgoing record of 300 bytes and runs a second cycle with a
            // fresh injector. Pending becomes 5000000 + 300 = 5000300, which shows the earlier
            // 5000000 in the journal is not counted twice.
            Files.writeString(journal,
                "{\"user\":\"alice\",\"direction\":\"outgoing\",\"status\":\"completed\",\"bytes_transferred\":300}\n",
                StandardOpenOption.APPEND);
            ((ReportingDaemonImpl) injector(config).getInstance(ReportingDaemon.class)).runAllTasksOnce();
            usage = retrieve(AzureTables.USAGE_TABLE, new UsageEntity("alice"));
            assertEquals(5000300L, usage.getSafeNetPendingBytes());
            assertEquals(300L, usage.getSafeNetPendingBytesOut());
            // After the completed outgoing record, the workload row is expected to show no active
            // outgoing session.
            assertEquals(0L, workload("node-uuid-1").get("ActiveSessionsOut").getValueAsLong());
        } finally {
            node.stop();
        }
    }

    @Test
    void fetchPendingUsageMovesPendingCountersOut() throws Exception {
        AzureTables tables = injector("").getInstance(AzureTables.class);
        // The arguments alternate pending and reported, as the assertions read them back: bytes
        // 100/40, in 60/10, out 40/30, compute units 2/1.
        tables.updateUsageData("frank", new PendingUsage(100, 40, 60, 10, 40, 30, 2, 1));

        // Returns the pending counters with reported 0 and zeroes the pending counters in the row,
        // while the row keeps its 40 reported bytes. A second fetch therefore gives 0 pending, and
        // an unknown user gives a zero PendingUsage rather than null.
        PendingUsage fetched = tables.fetchPendingUsage("frank");
        assertEquals(100L, fetched.getPendingBytes());
        assertEquals(60L, fetched.getPendingBytesIn());
        assertEquals(40L, fetched.getPendingBytesOut());
        assertEquals(2L, fetched.getPendingComputeUnits());
        assertEquals(0L, fetched.getReportedBytes());
        UsageEntity row = retrieve(AzureTables.USAGE_TABLE, new UsageEntity("frank"));
        assertEquals(0L, row.getSafeNetPendingBytes());
        assertEquals(0L, row.getSafeNetPendingComputeUnits());
        assertEquals(40L, row.getSafeNetReportedBytes());
        assertEquals(0L, tables.fetchPendingUsage("frank").getPendingBytes());
        assertEquals(0L, tables.fetchPendingUsage("nobody").getPendingBytes());
    }

    @Test
    void concurrentWritersRetryOnStaleETag() throws Exception {
        AzureTables tables = injector("").getInstance(AzureTables.class);
        List<Thread> writers = new ArrayList<>();
        // A plain ArrayList, guarded by synchronized because all three threads may add to it.
        List<Exception> failures = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            writers.add(new Thread(() -> {
                try {
                    for (int i = 0; i < 10; i++) {
                        // 3 threads × 10 updates × 2 MiB give 60 MiB in the row only if no
                        // concurrent update is lost. The test name states that writers retry when
                        // the row's ETag is stale.
                        tables.updateUsageData("grace", new PendingUsage(2 * 1024 * 1024, 0, 0, 0, 0, 0, 0, 0));
                    }
                } catch (Exception ex) {
                    synchronized (failures) {
                        failures.add(ex);
                    }
                }
            }));
        }
        writers.forEach(Thread::start);
        for (Thread writer : writers) {
            writer.join();
        }
        // Comparing with an empty list puts any caught exception into the failure message.
        assertEquals(List.of(), failures);
        assertEquals(60L * 1024 * 1024,
                     retrieve(AzureTables.USAGE_TABLE, new UsageEntity("grace")).getSafeNetPendingBytes());
        // The threshold is inclusive: exactly 60 MiB includes grace, and one byte more excludes
        // her.
        assertTrue(tables.getUsersWithPendingUsage(60L * 1024 * 1024).contains("grace"));
        assertTrue(!tables.getUsersWithPendingUsage(60L * 1024 * 1024 + 1).contains("grace"));
    }

    @Test
    void missingUserCredentialGivesNoEntitlementId() throws Exception {
        Injector injector = injector("");
        Datastore datastore = injector.getInstance(Datastore.class);
        // A missing credential row gives null, and so does a row without an entitlement id. Only a
        // stored UUID comes back, in its string form.
        assertNull(datastore.getEntitlementId("henry"));
        CloudStorageAccount.parse(connectString()).createCloudTableClient()
            .execute("UserCredential", TableOperation.insert(new UserCredentialEntity("henry")));
        assertNull(datastore.getEntitlementId("henry"));
        UserCredentialEntity ida = new UserCredentialEntity("ida");
        ida.setSafeNetFullEntitlementId(UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"));
        CloudStorageAccount.parse(connectString()).createCloudTableClient()
            .execute("UserCredential", TableOperation.insert(ida));
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", datastore.getEntitlementId("ida"));
    }
}
