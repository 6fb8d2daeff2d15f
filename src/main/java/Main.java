import com.solrafen.aura.ApplicationFactory;
import com.solrafen.aura.ReportingDaemon;
import com.solrafen.aura.config.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Main Class
 */
public class Main {
  private static final Logger LOG = LoggerFactory.getLogger(Main.class);

  private static Main s_Instance;

  private ReportingDaemon m_Daemon;

  /**
   * Constructor with command-line arguments
   */
  public Main(String... p_Args) {
    LOG.warn("Starting " + Version.VERSION);
    // install bridge so that JUL is correctly redirected to Slf4j
    SLF4JBridgeHandler.install();
    // The hook is registered before the daemon exists; stop() checks m_Daemon for null, so a
    // shutdown during construction is handled.
    Runtime.getRuntime().addShutdownHook(createShutdownHook());

    ApplicationFactory factory = new ApplicationFactory(p_Args);
    LOG.info("Configuration:\n" + factory.getInstance(AppConfig.class));

    m_Daemon = factory.getInstance(ReportingDaemon.class);
    m_Daemon.start();
  }

  /**
   * create shutdown hook
   *
   * @return shutdown hook
   */
  protected Thread createShutdownHook() {
    return new Thread() {
      @Override
      public void run() {
        Main.this.stop();
      }
    };
  }

  private void stop() {
    if (m_Daemon != null) {
      m_Daemon.destroy();
    }
  }

  /**
   * main entry point
   *
   * @param p_Args command line args
   * @throws Exception
   */
  public static void main(String[] p_Args) throws Exception {
    // Only one instance per JVM: while s_Instance is set, further calls return at once.
    if (s_Instance != null) {
      LOG.warn("Already running!");
      return;
    }
    s_Instance = new Main(p_Args);
    keepRunning();
  }

  /**
   * Keep waiting to keep process running.
   * Expect application to initiate stop via stopServer()
   */
  protected static void keepRunning() {
    // Blocks the caller on the class monitor until stopServer clears the instance it started with,
    // so a stop before the wait and a spurious wakeup are both handled; an interrupt also ends the
    // wait.
    synchronized (Main.class) {
      Main main = s_Instance;
      try {
        while (main != null && s_Instance == main) {
          Main.class.wait();
        }
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Stop running instance, if available.
   */
  protected static void stopServer() {
    // The local copy is kept because s_Instance is cleared below; the daemon is stopped before the
    // waiting main thread is woken.
    Main main = s_Instance;
    if (main != null) {
      LOG.warn("Stopping " + Version.VERSION);
      main.stop();
      synchronized (Main.class) {
        // Clearing the field wakes the waiting main thread and allows main() to start a new
        // instance later.
        s_Instance = null;
        Main.class.notifyAll();
      }
    }
  }


}
