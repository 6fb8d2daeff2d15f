package com.solrafen.aura;

/**
 * Global constants
 */
public class Constants {
  /**
   * short name
   */
  public static final String APPNAME = "aura";

  /**
   * long name
   */
  public static final String APPNAME_LONG = "Solrafen Usage Reporter for Azure";

  /**
   * default location of config file in installation folder
   */
  public static final String DEFAULT_CONFIG_FILE = "etc/" + APPNAME + ".properties";

  /**
   * Default Node API port.
   */
  public static final int DEFAULT_NODE_WS_PORT = 40_001;

  /**
   * prefix of all properties
   */
  public static final String PROP_PREFIX = APPNAME + ".";

  /**
   * Template mapping to location (dir.) of installation
   */
  public static final String PROP_INSTALLATION_DIR = "installation.dir";

  /**
   * alternative config-file: file shall be used if configured
   */
  public static final String PROP_CONFIG_FILE = prefix("config.file");

  /**
   * Solrafen Node API HTTP host
   */
  public static final String PROP_TARGET_HOST = prefix("target.host");

  /**
   * period between deadlock checks
   */
  public static final String PROP_DEADLOCK_CHECKPERIOD = prefix("deadlock.checkperiod");

  /**
   * script to execute to relief deadlock
   */
  public static final String PROP_DEADLOCK_SCRIPT = prefix("deadlock.script");

  /**
   * notify or relief deadlock
   */
  public static final String PROP_DEADLOCK_ACTION = prefix("deadlock.action");

  /**
   * log every poll request
   */
  public static final String PROP_POLL_LOGGING_ACTION = prefix("poll.logging.action");

  /**
   * wait period before firing new poll requests
   */
  public static final String PROP_REPORTING_PERIOD = prefix("reporting.period");

  /**
   * timeout value to wait for connection to become available,
   * from connection manager when obtaining connections from
   * connection pool.
   */
  public static final String PROP_POLLING_CONNECTTIMEOUT = prefix("polling.connecttimeout");

  /**
   * read timeout for poll requests
   */
  public static final String PROP_POLLING_READTIMEOUT = prefix("polling.readtimeout");

  /**
   * Connection string to storage account
   */
  public static final String PROP_AZURE_STORAGE_CONNECT_STRING = prefix("azure.storage");

  /**
   * Script to use for checking trap daemon
   */
  public static final String PROP_TRAP_DAEMON_CHECK_SCRIPT = prefix("trapd.check");

  /**
   * Customer name for SafeNet License Server, base of the entitlement-ID.
   */
  public static final String PROP_SAFENET_CUSTOMER_NAME = prefix("safenet.customer.name");

  /**
   * Usagefeature-name for SafeNet License Server, base of the entitlement-ID.
   */
  public static final String PROP_SAFENET_USAGE_FEATURE_NAME = prefix("safenet.usage.feature.name");

  /**
   * sessions older than that many days are purged from PendingUsage if not reported to SafeNetLicenseSrv yet.
   */
  public static final String PROP_PENDING_USAGE_CLEANUP_PERIOD = prefix("usage.reporting.cleanup.period");

  /**
   * script to use for external health-check
   */
  public static final String PROP_EXTERNAL_HEALTH_CHECK_SCRIPT = prefix("healthcheck.external");

  /**
   * JDBC SQL connection config.
   */
  public static final String PROP_SQL_CONNECTION = prefix("sql.connection");

  /**
   * Network capacity of the monitored Node.
   * The formats accepted are: bare numbers, those with a B suffix, and those using SI
   * prefixes (k, M, G, etc.).
   */
  public static final String PROP_NETWORK_CAPACITY = prefix("usage.network.capacity");

  /**
   * Log destination for call-home notifications
   */
  public static final String PROP_APP_LOG_DIR = prefix("log.dir");


  /**
   * Utility method to add the default prefix
   * @param p_Val value to prefix
   * @return p_Val with default prefix
   */
  private static String prefix(String p_Val) {
    // PROP_PREFIX is a compile-time constant ("aura" + "."), so the prefixed keys are correct
    // regardless of field order, e.g. prefix("reporting.period") gives "aura.reporting.period".
    // PROP_INSTALLATION_DIR does not go through this method and has no prefix.
    return PROP_PREFIX + p_Val;
  }
}
