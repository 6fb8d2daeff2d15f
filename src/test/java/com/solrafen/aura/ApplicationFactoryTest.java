/*
 * Starts the daemon through ApplicationFactory against a local HTTP server that counts each /node
 * request and answers it with 503. The test then checks that cycles keep coming and stop after
 * destroy. The config file goes under a temporary installation.dir. That system property is set
 * before the factory builds the daemon and cleared in finally, so no other test sees it.
 */
package com.solrafen.aura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start job: the daemon as ApplicationFactory wires it runs its cycles until destroyed.
 */
class ApplicationFactoryTest {

    @Test
    void daemonRunsCyclesUntilDestroyed(@TempDir Path p_Dir) throws Exception {
        AtomicInteger nodeQueries = new AtomicInteger();
        // Port 0 lets the system pick a free port. The config reads that port back from
        // getAddress, so the daemon polls this server and the query count shows that cycles ran.
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/node", p_Exchange -> {
            nodeQueries.incrementAndGet();
            p_Exchange.sendResponseHeaders(503, -1);
            p_Exchange.close();
        });
        node.start();
        Files.createDirectories(p_Dir.resolve("etc"));
        // A reporting period of 50ms makes cycles frequent, so two queries arrive quickly.
        Files.writeString(p_Dir.resolve("etc/aura.properties"),
                          "target.host=127.0.0.1:" + node.getAddress().getPort() + "\n"
                          + "reporting.period=50ms\n");
        System.setProperty("installation.dir", p_Dir.toString());
        try {
            ReportingDaemon daemon = new ApplicationFactory().getInstance(ReportingDaemon.class);
            daemon.start();
            // Polls every 20 ms for up to ten seconds until two queries are seen. A slow machine
            // still passes, and a daemon that never polls ends the wait instead of hanging the
            // test.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (nodeQueries.get() < 2 && System.nanoTime() < end) {
                Thread.sleep(20);
            }
            daemon.destroy();
            int queries = nodeQueries.get();
            assertTrue(queries >= 2, "cycles run: " + queries);
            // 200 ms is four 50 ms reporting periods, so an unchanged count shows that no cycle
            // ran after destroy.
            Thread.sleep(200);
            assertEquals(queries, nodeQueries.get(), "no cycle after destroy");
            // Destroy is called again on a daemon that is already stopped, and it must not throw.
            daemon.destroy();
        } finally {
            System.clearProperty("installation.dir");
            node.stop(0);
        }
    }
}
