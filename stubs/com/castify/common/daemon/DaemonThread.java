/*
 * Stand-in for the daemon base class of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link #daemonRun()} on a thread of its own until {@link #destroy()} is called.
 */
public abstract class DaemonThread {

    private static final Logger LOG = LoggerFactory.getLogger(DaemonThread.class);

    private final String m_Name;
    private final Object m_WaitLock = new Object();
    private volatile boolean m_Running;
    private Thread m_Thread;
    private boolean m_Destroyed;

    /**
     * @param p_Name name of the thread
     */
    protected DaemonThread(String p_Name) {
        m_Name = p_Name;
    }

    /**
     * The work of the daemon; it should return once {@link #isRunning()} is false.
     */
    protected abstract void daemonRun();

    /**
     * Runs the daemon's work once on the calling thread.
     */
    public abstract void runAllTasksOnce();

    /**
     * Releases what the daemon holds; called once by {@link #destroy()} after the thread ended.
     */
    protected void cleanup() {
    }

    /**
     * Starts the thread; a second call does nothing.
     */
    public synchronized void start() {
        if (m_Thread != null || m_Destroyed) {
            return;
        }
        m_Running = true;
        m_Thread = new Thread(m_Name) {
            @Override
            public void run() {
                try {
                    daemonRun();
                } catch (RuntimeException ex) {
                    LOG.error("Daemon [" + m_Name + "] failed", ex);
                }
            }
        };
        m_Thread.start();
    }

    /**
     * @return true from start until destroy
     */
    public boolean isRunning() {
        return m_Running;
    }

    /**
     * Waits the given time, or less when the daemon is stopped meanwhile.
     *
     * @param p_Millis time to wait
     */
    public void waitFor(long p_Millis) {
        long end = System.currentTimeMillis() + p_Millis;
        synchronized (m_WaitLock) {
            long left = p_Millis;
            while (m_Running && left > 0) {
                try {
                    m_WaitLock.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                left = end - System.currentTimeMillis();
            }
        }
    }

    /**
     * Stops the daemon, waits for its thread to end and runs {@link #cleanup()}. Further calls
     * do nothing.
     */
    public void destroy() {
        Thread thread;
        synchronized (this) {
            if (m_Destroyed) {
                return;
            }
            m_Destroyed = true;
            m_Running = false;
            thread = m_Thread;
        }
        synchronized (m_WaitLock) {
            m_WaitLock.notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        cleanup();
        LOG.info("Daemon [" + m_Name + "] stopped");
    }
}
