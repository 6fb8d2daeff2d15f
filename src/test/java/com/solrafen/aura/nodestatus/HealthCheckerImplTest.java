/*
 * Checks the health job. Shell scripts are written into a temporary folder, trapd.check and
 * healthcheck.external point at them, and a HealthChecker built by the application's Guice module
 * gives one state report. The trap script's exit code decides the TRAP_DAEMON entry, and the
 * external script's output lines and exit code decide the EXTERNAL entry. The tests expect
 * IMPAIRED as soon as either check fails.
 */
package com.solrafen.aura.nodestatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrafen.aura.ApplicationFactory;
import com.solrafen.aura.HealthChecker;
import com.solrafen.aura.config.AppConfig;
import com.google.inject.Guice;
import com.google.inject.util.Modules;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The health job: trap daemon script and external script decide the node health.
 */
class HealthCheckerImplTest {

    @TempDir
    Path m_Dir;

    private Path script(String p_Name, String p_Body) throws Exception {
        Path script = m_Dir.resolve(p_Name);
        // The #!/bin/sh line only works if the file is executable, hence setExecutable. These
        // tests need a POSIX shell.
        Files.writeString(script, "#!/bin/sh\n" + p_Body + "\n");
        script.toFile().setExecutable(true);
        return script;
    }

    private NodeStateReport check(String p_TrapBody, String p_ExternalBody) throws Exception {
        // The argument status is appended to the trap command, and the healthy case checks it with
        // [ "$1" = status ]. Without p_ExternalBody no healthcheck.external key is written.
        String props = "trapd.check=" + script("trap.sh", p_TrapBody) + " status\n"
                       + (p_ExternalBody == null ? ""
                          : "healthcheck.external=" + script("external.sh", p_ExternalBody) + "\n");
        AppConfig config = new AppConfig(m_Dir.toFile(),
            new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
        HealthChecker checker = Guice.createInjector(
            Modules.override(new ApplicationFactory.GuiceModule())
                   .with(p_Binder -> p_Binder.bind(AppConfig.class).toInstance(config)))
            .getInstance(HealthChecker.class);
        return checker.getStateReport();
    }

    @Test
    void healthyScriptsGiveHealthyNode() throws Exception {
        // Each output line of the external script contains healthy, in either case, so EXTERNAL is
        // expected to be healthy.
        NodeStateReport report = check("[ \"$1\" = status ]", "echo 'db healthy'; echo 'web HEALTHY fine'");
        assertEquals(NodeHealth.HEALTHY, report.getNodeHealth(), report.toString());
        assertTrue(report.getServiceStateSummary().contains("TRAP_DAEMON: HEALTHY"));
        assertTrue(report.getServiceStateSummary().contains("EXTERNAL: HEALTHY"));
    }

    @Test
    void trapDaemonExitCodeImpairsNode() throws Exception {
        // A nonzero exit of the trap script impairs the node, and the script's output follows
        // ERROR in the summary.
        NodeStateReport report = check("echo 'trapd is stopped'; exit 3", "echo 'db healthy'");
        assertEquals(NodeHealth.IMPAIRED, report.getNodeHealth());
        assertTrue(report.getServiceStateSummary().contains("TRAP_DAEMON: ERROR trapd is stopped"),
                   report.toString());
    }

    @Test
    void externalScriptMustReportEveryServiceHealthy() throws Exception {
        NodeStateReport report = check("exit 0", "echo 'db healthy'; echo 'web down'");
        assertEquals(NodeHealth.IMPAIRED, report.getNodeHealth());
        assertTrue(report.getServiceStateSummary().contains("EXTERNAL: ERROR"), report.toString());
        // A healthy line followed by exit 1 still impairs, so the exit code counts as well as the
        // output. A line that names no state impairs too.
        assertEquals(NodeHealth.IMPAIRED, check("exit 0", "echo 'db healthy'; exit 1").getNodeHealth());
        assertEquals(NodeHealth.IMPAIRED, check("exit 0", "echo 'nostate'").getNodeHealth());
    }

    @Test
    void noExternalCheckWithoutScript() throws Exception {
        NodeStateReport report = check("exit 0", null);
        // With no external script, the summary has no EXTERNAL entry and the trap check alone
        // decides health.
        assertFalse(report.getServiceStateSummary().contains("EXTERNAL"), report.toString());
        assertEquals(NodeHealth.HEALTHY, report.getNodeHealth());
    }

    @Test
    void externalScriptRunsOncePerCheck() throws Exception {
        Path runs = m_Dir.resolve("runs");
        // Each run appends one line to runs, so a single line after one check shows the script ran
        // exactly once.
        check("exit 0", "echo run >> " + runs + "; echo 'db healthy'");
        assertEquals(1, Files.readAllLines(runs).size());
    }
}
