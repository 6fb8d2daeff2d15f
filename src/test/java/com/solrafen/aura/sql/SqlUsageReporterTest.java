/*
 * Checks SqlUsageReporter through a usagefile JDBC URL that puts rows into a tab-separated file,
 * so the test can read back what was written. One test goes through the Datastore as the Guice
 * module wires it. The other calls the reporter directly, once with that URL and once with a URL
 * for which there is no driver.
 */
package com.solrafen.aura.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrafen.aura.ApplicationFactory;
import com.solrafen.aura.Datastore;
import com.solrafen.aura.UsageReporter;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.datastore.PendingUsage;
import com.solrafen.aura.model.NodeInfo;
import com.solrafen.aura.model.UsageData;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reporting usage to SQL, through the stand-in driver.
 */
class SqlUsageReporterTest {

    @TempDir
    Path m_Dir;

    private AppConfig config(String p_Connection) throws Exception {
        // target.host=node1 gives the config a node, and sql.connection selects the JDBC URL under
        // test.
        String props = "target.host=node1\nsql.connection=" + p_Connection + "\n";
        return new AppConfig(m_Dir.toFile(), new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void updateUsageWritesSafeNetResultPerUserAndDay() throws Exception {
        Path table = m_Dir.resolve("aggregate-usage.tsv");
        AppConfig config = config("jdbc:usagefile:" + table);
        Injector injector = Guice.createInjector(Modules.override(new ApplicationFactory.GuiceModule())
            .with(p_Binder -> p_Binder.bind(AppConfig.class).toInstance(config)));
        UsageData usage = new UsageData();
        // 3000, 1000 and 500 bytes are recorded, yet both expected rows hold 0 in all four
        // counters. The test name says the written amounts are the SafeNet result per user and
        // day.
        usage.update("alice", 3000, true);
        usage.update("alice", 1000, false);
        usage.update("bob", 500, true);

        injector.getInstance(Datastore.class).updateUsage(new NodeInfo("node-uuid"), usage,
                                                          injector.getInstance(UsageReporter.class));

        // Compared against the UTC date. Rows are sorted first, because the test does not rely on
        // the order of users in the file.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        assertEquals(List.of("alice\t" + today + "\t0\t0\t0\t0", "bob\t" + today + "\t0\t0\t0\t0"),
                     Files.readAllLines(table).stream().sorted().toList());
    }

    @Test
    void reportsCountersOnlyWhenWritten() throws Exception {
        // Only the reported counters are set: 4096 bytes, 1024 in, 3072 out and 2 compute units.
        // The row columns follow that order after user and date.
        PendingUsage usage = new PendingUsage(0, 4096, 0, 1024, 0, 3072, 0, 2);
        Path table = m_Dir.resolve("aggregate-usage.tsv");
        PendingUsage written = new SqlUsageReporter(config("jdbc:usagefile:" + table))
            .report(new NodeInfo("node-uuid"), "alice", usage);
        assertEquals(4096L, written.getReportedBytes());
        assertEquals(2L, written.getReportedComputeUnits());
        assertEquals("alice\t" + LocalDate.now(ZoneOffset.UTC) + "\t4096\t1024\t3072\t2",
                     Files.readString(table).trim());

        // No driver accepts jdbc:nodriver, so the write fails and report returns every reported
        // counter as 0 instead of throwing.
        PendingUsage failed = new SqlUsageReporter(config("jdbc:nodriver:x"))
            .report(new NodeInfo("node-uuid"), "alice", usage);
        assertEquals(0L, failed.getReportedBytes());
        assertEquals(0L, failed.getReportedBytesIn());
        assertEquals(0L, failed.getReportedComputeUnits());
    }
}
