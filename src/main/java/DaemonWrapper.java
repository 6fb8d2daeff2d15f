/*
 * Adapts the application to the commons-daemon lifecycle. init keeps the daemon context, and start
 * runs Main.main with the context's arguments on a new thread, so start returns instead of
 * blocking in Main's wait loop. stop and destroy both call Main.stopServer, which ends that loop.
 * The standalone main builds a DaemonLoader.Context and calls init and then start, the same order
 * a daemon host uses.
 */
import com.solrafen.common.util.JvmInfo;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.daemon.support.DaemonLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point class for running this as daemon via commons-daemon
 */
public class DaemonWrapper implements Daemon {
  /**
   * Set by init and read later by the thread started in start, so init must run first or that
   * thread fails on a null context.
   */
  private DaemonContext m_DaemonContext;

  private static Logger getLogger() {
    return LoggerFactory.getLogger(DaemonWrapper.class);
  }

  @Override
  public void init(DaemonContext p_DaemonContext) throws DaemonInitException, Exception {
    m_DaemonContext = p_DaemonContext;
  }

  @Override
  public void start() throws Exception {
    Thread.currentThread().setName("main-" + JvmInfo.ID);
    new Thread() {
      @Override
      public void run() {
        setName("DaemonMain-" + JvmInfo.ID);
        // Failures here are only logged, because start has already returned to the daemon host by
        // the time Main.main throws.
        try {
          Main.main(m_DaemonContext.getArguments());
        } catch (Exception ex) {
          getLogger().error("Cannot start daemon: " + ex);
          getLogger().debug("Full stacktrace: ", ex);
        }
      }
    }.start();
  }

  @Override
  public void stop() throws Exception {
    destroy();
  }

  @Override
  public void destroy() {
    Main.stopServer();
  }

  public static void main(String[] p_Args) throws Exception {
    DaemonWrapper wrapper = new DaemonWrapper();
    wrapper.init(new DaemonLoader.Context());
    wrapper.start();
  }

}
