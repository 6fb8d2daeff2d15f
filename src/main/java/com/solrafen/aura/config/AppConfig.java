/*
 * Builds the application settings from defaults, a properties source and system properties. Field
 * initializers supply the defaults. A config file (or a supplied stream) is then loaded, each key
 * gets the prefix, system properties are laid over it, and initFrom copies each recognised entry
 * through its setter. Duration and byte-size entries fall back to the current value when missing
 * or unparseable, and enum entries fall back to fixed defaults. The target host list becomes
 * NodeConfig objects. Each constructor sets the installation directory first, because resolve and
 * the log folder lookup depend on it.
 */
package com.solrafen.aura.config;

import com.solrafen.aura.Constants;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DurationSpec;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application wide configuration settings
 */
public class AppConfig {

    /**
     * RUN_SCRIPT survives parsing only when a deadlock script is configured; otherwise
     * parseDeadlockAction turns it into EXIT.
     */
    public enum DeadlockAction {
        EXIT, RUN_SCRIPT, CONTINUE
    }

    public enum PollLoggingAction {
        NONE, PARSE_FAILURES, FAILURES, ALL
    }

    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Base for relative paths in resolve; used for both the config file and the log folder.
     */
    private final File m_InstallationDir;

    private NodeConfig[] m_NodeConfig;
    private File m_LogFolderPath;
    /**
     * initFrom passes these initial values as fallbacks, so a missing entry keeps them. The SQL
     * connection is the exception and becomes an empty string.
     */
    private DurationSpec m_ReportingPeriod = duration("5m");
    private DurationSpec m_HttpConnectTimeout = DurationSpec.from("5s");
    private DurationSpec m_PollingReadTimeout = duration("1m");
    private PollLoggingAction m_PollLoggingAction = PollLoggingAction.PARSE_FAILURES;
    private DurationSpec m_DeadlockCheckPeriod = new DurationSpec(29317L);
    private  DeadlockAction m_DeadlockAction = DeadlockAction.EXIT;
    private String m_DeadlockScript = null;

    private String m_AzureStorageConnectString;

    private String m_TrapDaemonCheckScript = "/etc/init.d/asperatrapd status";

    private String m_SafeNetCustomerName = "WindowsAzure";
    private String m_SafeNetUsageFeatureName = "azure_usage_cap";
    private DurationSpec m_PendingUsageCleanupPeriod = duration("4h");
    private String m_ExternalHealthCheckScript = null;

    /**
     * Stays null with the installation-directory-only constructor; initFrom always replaces it
     * with the entry or an empty string.
     */
    private String m_SqlConnection = null; 
    
    /**
     * Stays 0 unless the network capacity entry parses as a byte size; it stores that size in
     * bytes.
     */
    private long m_NetworkCapacity = 0L;

    /**
     * Lets field initializers use the checked-exception constructor; a bad literal surfaces as a
     * RuntimeException while the object is built.
     */
    private static DurationSpec duration(
        String p_DurationSpec) {
        try {
            return new DurationSpec(p_DurationSpec);
        } catch(ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Defaults only: no file, stream or system-property overrides are read, and no target nodes
     * are set, so getNodeConfig returns null.
     */
    public AppConfig(File p_InstallationDir) {
        m_InstallationDir = p_InstallationDir;
        initDefaults();
    }

    /**
     * loadConfig closes the stream; system properties still override its entries.
     */
    public AppConfig(File p_InstallationDir, InputStream p_ConfigFileIs)
        throws Exception {
        m_InstallationDir = p_InstallationDir;
        initDefaults();
        initFrom(loadConfig(p_ConfigFileIs, "config file provided as input stream"));
    }

    /**
     * The installation directory comes from a system property, or the current directory when
     * unset. A config file that cannot be opened makes construction fail with the IOException.
     */
    @Inject
    public AppConfig() throws Exception {
        m_InstallationDir = new File(System.getProperty(Constants.PROP_INSTALLATION_DIR, "."));
        initDefaults();
        initFrom(loadConfig());
    }

    private void initDefaults() {
        initLogFolder();
    }

    private Properties loadConfig() throws IOException {
        // A relative config path is taken from the installation directory.
        File configFile =
            resolve(System.getProperty(Constants.PROP_CONFIG_FILE, Constants.DEFAULT_CONFIG_FILE));
        InputStream is = null;
        try {
            is = new FileInputStream(configFile);
        } catch(IOException ex) {
            // Logged and rethrown, so construction fails instead of silently running on defaults.
            LOG.warn("Cannot read config file [" + configFile + "]:" + ex);
            throw ex;
        }
        return loadConfig(is, configFile.getAbsolutePath());
    }

    /**
     * Load config properties from input stream
     */
    private Properties loadConfig(
        InputStream p_ConfigFileIs,
        String p_ConfigFile) throws IOException {
        Properties props = new Properties();
        try {
            // A load failure is only logged and leaves an empty or partial set, so defaults and
            // system properties still apply.
            props.load(p_ConfigFileIs);
        } catch(Exception ex) {
            LOG.warn("Cannot load config file" +
                     (p_ConfigFile == null ? "" : " [" + p_ConfigFile + "]") + ":" + ex);
        } finally {
            // The caller's stream is closed here whether loading worked or not.
            if(p_ConfigFileIs != null)
                p_ConfigFileIs.close();
        }

        // Prepend prefix to all entries unless they already have it
        // The resulting set gets the original set as defaults
        Properties finalProps = new Properties(props);
        // An unprefixed file key k is then found both as the prefix plus k and, through the
        // defaults set, as plain k.
        for(Map.Entry<Object,Object> entry : props.entrySet()) {
            String name = (String)entry.getKey();
            if(name.startsWith(Constants.PROP_PREFIX)) {
                finalProps.put(name, entry.getValue());
            } else {
                finalProps.put(Constants.PROP_PREFIX + name, entry.getValue());
            }
        }

        // Add system properties that might override config file content
        finalProps.putAll(System.getProperties());

        return finalProps;
    }

    /**
     * The order matters only for the deadlock entries. The script must be set before the action is
     * parsed.
     */
    private void initFrom(Properties p_Props) {
        // Each duration falls back to the current field value, so a missing or bad entry keeps its
        // default.
        setDeadlockCheckPeriod(
            getDurationProp(
                p_Props,
                Constants.PROP_DEADLOCK_CHECKPERIOD,
                getDeadlockCheckPeriod()));
        // Must come before parseDeadlockAction, which reads getDeadlockScript to decide whether
        // RUN_SCRIPT can stay. An absent entry sets null.
        setDeadlockScript(p_Props.getProperty(Constants.PROP_DEADLOCK_SCRIPT));
        setDeadlockAction(
            parseDeadlockAction(
                p_Props.getProperty(
                    Constants.PROP_DEADLOCK_ACTION,
                    getDeadlockAction().name())));

        setPollingReadTimeout(
            getDurationProp(
                p_Props,
                Constants.PROP_POLLING_READTIMEOUT,
                getPollingReadTimeout()));
        // setHttpConnectTimeout ignores null and non-positive values, so a zero timeout leaves 5s
        // in place; the other duration setters accept any value.
        setHttpConnectTimeout(
            getDurationProp(
                p_Props,
                Constants.PROP_POLLING_CONNECTTIMEOUT,
                getHttpConnectTimeout()));

        setReportingPeriod(
            getDurationProp(
                p_Props,
                Constants.PROP_REPORTING_PERIOD,
                getReportingPeriod()));
        setPollLoggingAction(
            parsePollLoggingAction(
                p_Props.getProperty(
                    Constants.PROP_POLL_LOGGING_ACTION,
                    getPollLoggingAction().name())));

        // No fallback: an absent entry sets null.
        setAzureStorageConnectString(
                p_Props.getProperty(Constants.PROP_AZURE_STORAGE_CONNECT_STRING));

        setTrapDaemonCheckScript(
            p_Props.getProperty(
                Constants.PROP_TRAP_DAEMON_CHECK_SCRIPT,
                getTrapDaemonCheckScript()));

        setSafeNetCustomerName(
            p_Props.getProperty(
                Constants.PROP_SAFENET_CUSTOMER_NAME,
                getSafeNetCustomerName()));
        setSafeNetUsageFeatureName(
            p_Props.getProperty(
                Constants.PROP_SAFENET_USAGE_FEATURE_NAME,
                getSafeNetUsageFeatureName()));
        setPendingUsageCleanupPeriod(
            getDurationProp(
                p_Props,
                Constants.PROP_PENDING_USAGE_CLEANUP_PERIOD,
                getPendingUsageCleanupPeriod()));

        setExternalHealthCheckScript(
            p_Props.getProperty(
                Constants.PROP_EXTERNAL_HEALTH_CHECK_SCRIPT,
                getExternalHealthCheckScript()));

        // An absent entry gives an empty string, not null.
        setSqlConnection(p_Props.getProperty(Constants.PROP_SQL_CONNECTION, ""));
        
        // An unparseable value is logged and, like a missing one, keeps the current capacity.
        ByteSizeSpec capacity = getByteSizeProp(p_Props, Constants.PROP_NETWORK_CAPACITY, null);
        if(capacity != null) {
            setNetworkCapacity(capacity.getBytes());
        }
        
        // Parsed last; an empty or blank target-host value makes the parser throw
        // IllegalArgumentException, which aborts construction.
        parseTargetNodeConfig(p_Props);
    }

    private DurationSpec getDurationProp(
        Properties p_Props,
        String p_PropName,
        DurationSpec p_Default) {
        // Missing and unparseable values both return p_Default; only the unparseable case is
        // logged.
        String duration = p_Props.getProperty(p_PropName);
        if(duration == null) {
            return p_Default;
        }
        try {
            return new DurationSpec(duration);
        } catch(ParseException ex) {
            LOG.warn(ex.getMessage() +
                     " for property [" + p_PropName +
                     "]. Using default [" + p_Default + "]");
            return p_Default;
        }
    }

    private ByteSizeSpec getByteSizeProp(
        Properties p_Props,
        String p_PropName,
        ByteSizeSpec p_Default) {
        // Same contract as getDurationProp. Called with a null default, an absent or bad entry
        // returns null, and the caller leaves the capacity unchanged.
        String size = p_Props.getProperty(p_PropName);
        if(size == null) {
            return p_Default;
        }
        try {
            return new ByteSizeSpec(size);
        } catch(ParseException ex) {
            LOG.warn(ex.getMessage() +
                     " for property [" + p_PropName +
                     "]. Using default [" + p_Default + "]");
            return p_Default;
        }
    }
   
    private void parseTargetNodeConfig(
        Properties p_Props) {
        // When the entry is absent the target is localhost on the default web-service port.
        String uris = p_Props.getProperty(Constants.PROP_TARGET_HOST, "localhost");
        if(uris == null) {
            return;
        }
        NodeConfig[] nodeConfigList = TargetNodeConfigParser.parse(uris, Constants.DEFAULT_NODE_WS_PORT);
        // null here means the spec held only separators, e.g. ";;", because an empty or blank spec
        // already throws inside the parser.
        if(nodeConfigList==null) {
            throw new IllegalArgumentException("No target hosts specified in [" + uris + "]");
        }
        setTargetNodeConfig(nodeConfigList);
    }

    private DeadlockAction parseDeadlockAction(
        String p_Name) {
        // Matching is case-insensitive through toUpperCase, e.g. "run_script" gives RUN_SCRIPT;
        // any unknown name falls back to EXIT.
        DeadlockAction action = DeadlockAction.EXIT;
        try {
            action = DeadlockAction.valueOf(p_Name.toUpperCase());
        } catch(Exception ex) {
            LOG.warn("Deadlock action [" + p_Name +
                     "] unknown, using default [" + action + "]");
        }
        // Depends on setDeadlockScript having run first in initFrom.
        if(action == DeadlockAction.RUN_SCRIPT &&
           getDeadlockScript() == null) {
            action = DeadlockAction.EXIT;
            LOG.warn("No \"deadlock.script\" specified! Changing action to [" +
                     action + "]");
        }
        return action;
    }

    private PollLoggingAction parsePollLoggingAction(
        String p_Name) {
        // Unknown names fall back to PARSE_FAILURES, matching the field's initial value; "all" or
        // "All" both give ALL.
        PollLoggingAction action = PollLoggingAction.PARSE_FAILURES;
        try {
            action = PollLoggingAction.valueOf(p_Name.toUpperCase());
        } catch(Exception ex) {
            LOG.warn("Poll logging action [" + p_Name +
                     "] unknown, using default [" + action + "]");
        }
        return action;
    }

    /**
     * A log.dir system property wins only if it names an existing directory. Otherwise the app
     * log-dir property, or "logs", is resolved against the installation directory.
     */
    void initLogFolder() {
        String logDir = System.getProperty("log.dir");
        if(logDir != null) {
            File d = new File(logDir);
            if(d.isDirectory()) {
                m_LogFolderPath = d;
                return;
            }
        }
        m_LogFolderPath =
            resolve(System.getProperty(Constants.PROP_APP_LOG_DIR, "logs"));
    }

    /**
     * Resolve path str to a File object by adding the installation path
     */
    public File resolve(String p_Path) {
        // Absolute paths are returned unchanged. Relative ones are joined to the installation
        // directory, e.g. "logs" under /opt/app gives /opt/app/logs.
        File f = new File(p_Path);
        if(!f.isAbsolute()) {
            File resolved = new File(m_InstallationDir, p_Path);
            try {
                // Canonicalizing removes "." and ".." segments. If it raises IOException the
                // absolute form is used instead, so that exception never reaches the caller.
                f = resolved.getCanonicalFile();
            } catch(IOException ex) {
                LOG.warn("Cannot canonicalize [" + resolved + "]:" + ex);
                f = resolved.getAbsoluteFile();
            }
        }
        LOG.debug("Resolved path [" + p_Path + "] to [" + f + "]");
        return f;
    }


    @Override
    public String toString() {
        return toPrintString();
    }

    public String toPrintString() {
        // Lists the fields in a fixed order; appendField passes each value through filter before
        // it is printed.
        StringBuilder sb = new StringBuilder();
        sb.append("Configuration\n");
        appendField(sb, "ReportingPeriod", m_ReportingPeriod);
        appendField(sb, "PollingReadTimeout", m_PollingReadTimeout);
        appendField(sb, "HttpConnectTimeout", m_HttpConnectTimeout);
        appendField(sb, "TargetNodeConfig", m_NodeConfig);
        appendField(sb, "AzureStorageConnectString", m_AzureStorageConnectString);
        appendField(sb, "TrapDaemonCheckScript", m_TrapDaemonCheckScript);
        appendField(sb, "SafeNetUsageFeatureName", m_SafeNetUsageFeatureName);
        appendField(sb, "SafeNetCustomerName", m_SafeNetCustomerName);
        appendField(sb, "SqlConnectionString", m_SqlConnection);
        appendField(sb, "NetworkCapacity", m_NetworkCapacity); 
        return sb.toString();
    }

    private void appendField(StringBuilder p_Sb, String p_Label, boolean p_Value) {
        appendField(p_Sb, p_Label, p_Value ? "enabled" : "disabled");
    }

    /**
     * Joins nodes with ", " using NodeConfig.toString, which shows URI and user but not the
     * password.
     */
    private void appendField(StringBuilder p_Sb, String p_Label, NodeConfig[] p_Value) {
        if(p_Value == null) {
            appendField(p_Sb, p_Label, "null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for(NodeConfig c : p_Value) {
            if(sb.length() > 0) sb.append(", ");
            sb.append(c);
        }
        appendField(p_Sb, p_Label, sb);
    }

    private void appendField(
        StringBuilder p_Sb,
        String p_Label,
        DurationSpec p_Value) {
        // Durations are printed in compact unit form, e.g. "1h 30m", instead of the spec's own
        // text.
        appendField(p_Sb, p_Label, toDurationString(p_Value));
    }

    private void appendField(StringBuilder p_Sb, String p_Label, Object p_Value) {
        // The label is right-aligned in 30 columns, and every value, whatever its type, passes
        // through filter.
        p_Sb.append(String.format("%30s = %s\n", p_Label,  filter(String.valueOf(p_Value))));
    }

    private String filter(
        String p_Value) {
        // tries to hide passwords from log messages
        Matcher m = Pattern
            .compile("(.*(?:password|passwd|pass|accountkey)=)(.*)[,;]?",
                      Pattern.CASE_INSENSITIVE)
            .matcher(p_Value);
        if(m.matches()) {
            return m.replaceAll("$1*****");
        }
        return p_Value;
    }

    /**
     * Splits milliseconds into ms, s, m, h and d and prints the non-zero parts from largest to
     * smallest. For example, 5400000 splits into 0 ms, 0 s, 30 m and 1 h, giving "1h 30m".
     */
    private static String toDurationString(
        DurationSpec p_Spec) {
        if(p_Spec == null) {
            return "null";
        }
        long val = p_Spec.getMillis();
        // Zero gets its own text because the loop below would produce an empty string.
        if(val == 0) {
            return "0";
        }
        long[] parsed = new long[] { 0, 0, 0, 0, 0 };
        int[] divs = new int[] { 1000, 60, 60, 24 };
        String[] units = new String[] { "ms", "s", "m", "h", "d" };

        int count = 0;
        for(int i = 0; i < divs.length; i++) {
            parsed[i] = val % divs[i];
            val /= divs[i];
            // A third non-zero unit among ms, s, m and h stops the compact form and returns the
            // spec's own toString; days are not counted.
            if(parsed[i] > 0 && count++ > 1) {
                return p_Spec.toString();
            }
        }
        // What is left after dividing by 24 hours is the day count, with no upper limit.
        parsed[4] = val;

        StringBuilder sb = new StringBuilder();
        for(int i = parsed.length - 1; i >= 0; i--) {
            if(parsed[i] == 0) continue;
            if(sb.length() > 0) sb.append(" ");
            sb.append(parsed[i] + units[i]);
        }
        return sb.toString();

    }

    public DurationSpec getHttpConnectTimeout() {
        return m_HttpConnectTimeout;
    }

    private boolean positive(DurationSpec p_Spec) {
        // Null, zero and negative durations all count as not positive.
        return (p_Spec != null && p_Spec.getMillis() > 0);
    }

    private void setHttpConnectTimeout(DurationSpec p_HttpConnectTimeout) {
        // Keeps the previous timeout when given null or a non-positive duration.
        if(positive(p_HttpConnectTimeout)) m_HttpConnectTimeout = p_HttpConnectTimeout;
    }

    public DurationSpec getPollingReadTimeout() {
        return m_PollingReadTimeout;
    }

    public void setPollingReadTimeout(
        DurationSpec p_PollingReadTimeout) {
        m_PollingReadTimeout = p_PollingReadTimeout;
    }

    public PollLoggingAction getPollLoggingAction() {
        return m_PollLoggingAction;
    }

    private void setPollLoggingAction(
        PollLoggingAction p_PollLoggingAction) {
        m_PollLoggingAction = p_PollLoggingAction;
    }

    public DurationSpec getDeadlockCheckPeriod() {
        return m_DeadlockCheckPeriod;
    }

    public void setDeadlockCheckPeriod(
        DurationSpec p_DeadlockCheckPeriod) {
        m_DeadlockCheckPeriod = p_DeadlockCheckPeriod;
    }

    public DeadlockAction getDeadlockAction() {
        return m_DeadlockAction;
    }

    public void setDeadlockAction(
        DeadlockAction p_DeadlockAction) {
        m_DeadlockAction = p_DeadlockAction;
    }

    public String getDeadlockScript() {
        return m_DeadlockScript;
    }

    public void setDeadlockScript(
        String p_DeadlockScript) {
        m_DeadlockScript = p_DeadlockScript;
    }

    public void setReportingPeriod(
        DurationSpec p_ReportingPeriod) {
        m_ReportingPeriod = p_ReportingPeriod;
    }

    public DurationSpec getReportingPeriod() {
        return m_ReportingPeriod;
    }

    public void setTargetNodeConfig(
        NodeConfig... p_TargetNodeConfig) {
        // Stores the array as passed, without copying; getNodeConfig hands back that same array.
        m_NodeConfig = p_TargetNodeConfig;
    }

    public NodeConfig[] getNodeConfig() {
        return m_NodeConfig;
    }

    public File getLogFolderPath() {
        return m_LogFolderPath;
    }

    public void setAzureStorageConnectString(String p_AzureStorageConnectString) {
        m_AzureStorageConnectString = p_AzureStorageConnectString;
    }

    public String getAzureStorageConnectString() {
        return m_AzureStorageConnectString;
    }

    public String getTrapDaemonCheckScript() {
        return m_TrapDaemonCheckScript;
    }

    private void setTrapDaemonCheckScript(String p_TrapDaemonCheckScript) {
        m_TrapDaemonCheckScript = p_TrapDaemonCheckScript;
    }

    public String getSafeNetCustomerName() {
        return m_SafeNetCustomerName;
    }

    public void setSafeNetCustomerName(String p_CustomerName) {
        m_SafeNetCustomerName = p_CustomerName;
    }

    public String getSafeNetUsageFeatureName() {
        return m_SafeNetUsageFeatureName;
    }

    public void setSafeNetUsageFeatureName(String p_SafeNetUsageFeatureName) {
        m_SafeNetUsageFeatureName = p_SafeNetUsageFeatureName;
    }

    public DurationSpec getPendingUsageCleanupPeriod() {
        return m_PendingUsageCleanupPeriod;
    }

    public void setPendingUsageCleanupPeriod(DurationSpec p_PendingUsageCleanupPeriod) {
        m_PendingUsageCleanupPeriod = p_PendingUsageCleanupPeriod;
    }

    public String getExternalHealthCheckScript() {
        return m_ExternalHealthCheckScript;
    }

    public void setExternalHealthCheckScript(String p_ExternalHealthCheckScript) {
        m_ExternalHealthCheckScript = p_ExternalHealthCheckScript;
    }

    public String getSqlConnection() {
        return m_SqlConnection;
    }

    public void setSqlConnection(String p_SqlConnection) {
        m_SqlConnection = p_SqlConnection;
    }

    public long getNetworkCapacity() {
        return m_NetworkCapacity;
    }

    public void setNetworkCapacity(long p_NetworkCapacity) {
        m_NetworkCapacity = p_NetworkCapacity;
    }
}
