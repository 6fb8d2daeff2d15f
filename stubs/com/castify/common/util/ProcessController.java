/*
 * Stand-in for the process helper of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Collects the output of a started process and waits for its end.
 */
public class ProcessController {

    private final Process m_Process;
    private final ByteArrayOutputStream m_Output = new ByteArrayOutputStream();
    private final Thread m_Reader;

    /**
     * Starts reading the process output at once, so a full pipe never blocks the process.
     *
     * @param p_Process a started process
     */
    public ProcessController(Process p_Process) {
        m_Process = p_Process;
        m_Reader = new Thread("ProcessController-reader") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try (InputStream in = m_Process.getInputStream()) {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        synchronized (m_Output) {
                            m_Output.write(buf, 0, n);
                        }
                    }
                } catch (IOException ex) {
                    // the process ended or was killed
                }
            }
        };
        m_Reader.setDaemon(true);
        m_Reader.start();
    }

    /**
     * @param p_TimeoutMillis how long to wait for the process to end
     * @return the exit value
     * @throws TimeoutException when the process has not ended in time; it is then killed
     * @throws InterruptedException when the wait is interrupted
     */
    public int getExitValue(long p_TimeoutMillis) throws TimeoutException, InterruptedException {
        if (!m_Process.waitFor(p_TimeoutMillis, TimeUnit.MILLISECONDS)) {
            m_Process.destroyForcibly();
            throw new TimeoutException("Process did not end within " + p_TimeoutMillis + " ms");
        }
        m_Reader.join(1000);
        return m_Process.exitValue();
    }

    /**
     * @return the output read so far
     */
    public String getFullOutput() {
        synchronized (m_Output) {
            return new String(m_Output.toByteArray(), Charset.defaultCharset());
        }
    }
}
