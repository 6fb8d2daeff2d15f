/*
 * Checks how AppConfig reads properties. The cases are keys with or without the aura. prefix,
 * duration and size suffixes, defaults kept for values that cannot be used, secrets hidden in
 * toString, and refusal of an empty target list. load builds each config from a string, with
 * /opt/aura as the installation folder.
 */
package com.solrafen.aura.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Rules of reading the configuration file.
 */
class AppConfigTest {

    private static AppConfig load(String p_Content) throws Exception {
        // /opt/aura is only a path that the assertions compare against. The log folder is expected
        // to be its logs subfolder.
        return new AppConfig(new File("/opt/aura"),
                             new ByteArrayInputStream(p_Content.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void readsBareAndPrefixedKeys() throws Exception {
        AppConfig config = load("reporting.period=2m\n"
                                + "aura.polling.readtimeout=30s\n"
                                + "aura.target.host=user:secret@node1;node2:9000\n"
                                + "usage.network.capacity=1G\n"
                                + "azure.storage=AccountName=a;AccountKey=topsecret\n");
        // 2m is 2 × 60,000 = 120,000 ms and 30s is 30,000 ms. 1G is read as 2^30 bytes, not 10^9.
        assertEquals(120_000L, config.getReportingPeriod().getMillis());
        assertEquals(30_000L, config.getPollingReadTimeout().getMillis());
        // The target spec holds two nodes separated by ;. The first has a user and password before
        // @, and the second has its own port.
        assertEquals(2, config.getNodeConfig().length);
        assertEquals("node2", config.getNodeConfig()[1].getHost());
        assertEquals(new File("/opt/aura/logs"), config.getLogFolderPath());
        assertEquals(1L << 30, config.getNetworkCapacity());
        // toString must show the storage AccountKey as ***** and leave out the node password.
        String printed = config.toString();
        assertFalse(printed.contains("topsecret"), printed);
        assertFalse(printed.contains("secret@"), printed);
        assertTrue(printed.contains("AccountKey=*****"), printed);
    }

    @Test
    void badValuesKeepDefaults() throws Exception {
        // Every value here is unparsable or out of range, and each one keeps its default. The
        // defaults are a 300,000 ms period, a 5,000 ms connect timeout, PARSE_FAILURES, EXIT,
        // capacity 0, and node localhost:40001 when no target is given. A zero timeout counts as
        // out of range.
        AppConfig config = load("reporting.period=soon\n"
                                + "polling.connecttimeout=0s\n"
                                + "poll.logging.action=sometimes\n"
                                + "usage.network.capacity=fast\n"
                                + "deadlock.action=run_script\n");
        assertEquals(300_000L, config.getReportingPeriod().getMillis());
        assertEquals(5_000L, config.getHttpConnectTimeout().getMillis());
        assertEquals(AppConfig.PollLoggingAction.PARSE_FAILURES, config.getPollLoggingAction());
        assertEquals(AppConfig.DeadlockAction.EXIT, config.getDeadlockAction());
        assertEquals(0L, config.getNetworkCapacity());
        assertEquals("localhost", config.getNodeConfig()[0].getHost());
        assertEquals(40001, config.getNodeConfig()[0].getPort());
        // The enum value is accepted in lower case.
        assertEquals(AppConfig.PollLoggingAction.ALL,
                     load("poll.logging.action=all\n").getPollLoggingAction());
    }

    @Test
    void blankTargetSpecIsRefused() {
        // A target of only spaces or only separators yields no node, and it throws
        // IllegalArgumentException instead of falling back to localhost.
        assertThrows(IllegalArgumentException.class, () -> load("target.host=  \n"));
        assertThrows(IllegalArgumentException.class, () -> load("target.host=;;\n"));
    }
}
