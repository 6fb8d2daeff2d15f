package com.solrafen.aura.nodestatus;

import com.solrafen.aura.config.AppConfig;
import com.castify.common.util.ProcessController;
import com.google.inject.Inject;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface of classes that can check the state of a node service.
 */
public interface ServiceStateChecker {
    
    /**
     * Return the state of this service.
     */
    public ServiceStateReport checkState ();
    
    /**
     * Basic implementation of ServiceStateChecker. Keeps the last ServiceStateReport
     * that was set with setState (...), and returns that same report until the next call to 
     * setState(...). This is for services that self-report their health. 
     */
    static abstract class BasicImpl implements ServiceStateChecker{
	private final Service m_Service;
	private ServiceStateReport m_Report;
	
	public BasicImpl (Service p_Service) {
	    m_Service = p_Service;
	    // Starts as UNKNOWN so checkState never returns null before the first setState.
	    setState(ServiceState.UNKNOWN);
	}
	
	public ServiceStateReport setState(ServiceState p_State) {
	    return setState (p_State, null);
	}
	
	public ServiceStateReport setState(ServiceState p_State, String p_ErrorMsg) {
	    m_Report = new ServiceStateReport(m_Service, p_State, p_ErrorMsg);
	    return m_Report;
	}
	
	@Override
	public ServiceStateReport checkState() {
	    return m_Report;
	}
    }
    
    static class CentralDaemon extends BasicImpl {
	
	public CentralDaemon() {
	    super(Service.CENTRAL_DEAMON);
	}
    }
    
    /**
     * Designed to be informed by the node daemon /info API.
     */
    public static class NodeDaemon extends BasicImpl {
	private static final Logger LOG = LoggerFactory.getLogger(NodeDaemon.class);
	private final HttpClient m_HttpClient;
	
	@Inject
	public NodeDaemon(HttpClient p_HttpClient) {
	    super(Service.NODE_DAEMON);
	    m_HttpClient = p_HttpClient;
	}
	
	/**
	 * An overload, not an override. It queries the daemon and stores the result, which later
	 * no-argument checkState calls return.
	 */
	public ServiceStateReport checkState(String p_BaseUri) {
	    String uri = p_BaseUri +  "/info";
	    LOG.info("Querying node daemon health: " + uri);
	    HttpGet get = new HttpGet(uri);
	    get.addHeader("Accept", "application/json");
	    ServiceStateReport report;
	    // The connection is released in the finally block on every path, including exceptions.
	    try {
		HttpResponse resp = m_HttpClient.execute(get);
		// Any status other than 200 counts as ERROR, and the response body goes into the message.
		if (resp.getStatusLine().getStatusCode() == 200) {
		    report = setState (ServiceState.HEALTHY);
		}
		else {
		    report = setState (
			    ServiceState.ERROR, 
			    "return code [" + resp.getStatusLine() + "] body [" + EntityUtils.toString(resp.getEntity(), "UTF-8") + "]");
		}
	    }
	    catch (Exception ex) {
		// Connection and other exceptions report ERROR here, unlike the script checkers, which
		// report UNKNOWN.
		report = setState (ServiceState.ERROR, ex.toString());
	    }
	    finally {get.releaseConnection();}
	    
	    if (report.getState() == ServiceState.ERROR)
		LOG.warn("" + report);
	    else
		LOG.info("" + report);
	    return report;
	}
    }
            
    static abstract class CommandlineChecker implements ServiceStateChecker {
	
	private final Service m_Service;
	private final String m_CommandLine;
	private String [] m_CommandList;
	
	public CommandlineChecker (Service p_Service, String p_CommandLine) {
	    m_Service = p_Service;
	    m_CommandLine = p_CommandLine;
	    // Split on whitespace only, so an argument cannot contain spaces and quotes are passed
	    // through literally.
	    m_CommandList = p_CommandLine.split("\\s+");
	}
	
	@Override
	public ServiceStateReport checkState () {
	    ProcessController pc = null;
	    try {
		ProcessBuilder pb = new ProcessBuilder (m_CommandList);
		// Stderr is merged into the output so it appears in the ERROR message.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		
		pc = new ProcessController (p);
		int exitValue = pc.getExitValue(5000);
		if (exitValue == 0)
		    return new ServiceStateReport(m_Service, ServiceState.HEALTHY);
		else
		    return new ServiceStateReport(m_Service, ServiceState.ERROR, pc.getFullOutput());
	    }
	    catch (Exception ex) {
		// Any exception while starting or waiting gives UNKNOWN, which does not impair node
		// health. Output captured so far is included once the controller exists.
		String msg =  "Exception while executing " + m_Service + " health check script [" + m_CommandLine + "]" + (pc != null ? (" output [" + pc.getFullOutput() + "]: ") : ": ") + ex;
		return new ServiceStateReport(m_Service, ServiceState.UNKNOWN, msg);
	    }
	}
    }
    
    public static class TrapDaemon extends CommandlineChecker {
	@Inject
	public TrapDaemon(AppConfig p_Config) {
	    super (Service.TRAP_DAEMON, p_Config.getTrapDaemonCheckScript());
	}
    }
    
    
    public static class External implements ServiceStateChecker {
	
	private final Service m_Service = Service.EXTERNAL;
	private final String m_CommandLine;
	
	@Inject
	public External(AppConfig p_Config) {
	    m_CommandLine = p_Config.getExternalHealthCheckScript();
	}
	
	@Override
	public ServiceStateReport checkState () {
	    try {
		ExecResult res = execScript();
		// A healthy result needs both exit value 0 and every output line reporting healthy. The
		// output is attached even when healthy.
		if (res.getExitValue() == 0 && isHealthy (res.getFullOutput())) {
		    return new ServiceStateReport (m_Service, ServiceState.HEALTHY, convert(res.getFullOutput()));
		}
		else {
		    return new ServiceStateReport(m_Service, ServiceState.ERROR, convert(res.getFullOutput()));
		}
	    }
	    catch (Exception ex) {
		String msg =  "Exception while executing " + m_Service + " health check script [" + m_CommandLine + "]: " + ex;
		return new ServiceStateReport(m_Service, ServiceState.UNKNOWN, msg);
	    }
	}
	
	/**
	 * Unlike CommandlineChecker, stderr is not redirected into the output here.
	 */
	protected ExecResult execScript () throws Exception {
	    ProcessBuilder pb = new ProcessBuilder (m_CommandLine.split("\\s+"));
	    Process p = pb.start();
	    ProcessController pc = new ProcessController (p);
	    int exitValue = pc.getExitValue (5000);
	    return new ExecResult (exitValue, pc.getFullOutput());
	}

	private String convert(String p_FullOutput) {
	    // Puts each output line on its own line, indented by two spaces, e.g. "a healthy\r\nb
	    // healthy" becomes "\n  a healthy\n  b healthy".
	    return ("\n"+p_FullOutput).replaceAll("\r?\n", "\n  ");
	}
	
	/**
	 * Check if the output of the script is a valid report. A valid report 
	 * contains lines of the form &lt;service name&gt; &lt;service state&gt; [optional description] where service state is either "healthy", or something else.
	 * If all the services are "healthy" return true. If any line is malformed or any service state is something other than "healthy"
	 * return false.
	 * The script's return value is checked separately and must be 0 to indicate success.
	 * @return True if output is valid and indicates healthy state, false otherwise.
	 */
	static boolean isHealthy (String p_Output) {
	    if (p_Output == null)
		return false;
	    boolean healthy = true;
	    // A line needs two whitespace-separated fields starting at its first character. Leading
	    // whitespace or a single word fails, e.g. "db HEALTHY slow" passes and "db" fails.
	    Pattern p = Pattern.compile("^(\\S+)\\s+(\\S+).*", Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher("");
	    // Both \r and \n are delimiters, so blank lines are skipped, and empty output yields no
	    // lines and returns true.
	    StringTokenizer st = new StringTokenizer(p_Output, "\r\n");
	    while (st.hasMoreTokens()) {
		m.reset(st.nextToken());
		if (!m.matches()) { //service state not found
		    healthy = false;
		    break;
		}
		// Only the second field is compared, ignoring case. The first field is not checked against
		// Service names.
		String status = m.group(2);
		if (!"healthy".equalsIgnoreCase(status)){
		    healthy = false;
		    break;
		}
	    }
	    return healthy;
	}
	
	static class ExecResult {
	    int m_ExitValue;
	    String m_FullOutput;
	    
	    public ExecResult(int p_ExitStatus, String p_FullOutput) {
		m_ExitValue = p_ExitStatus;
		m_FullOutput = p_FullOutput;
	    }
	    
	    public int getExitValue() {
		return m_ExitValue;
	    }
	    
	    public String getFullOutput() {
		return m_FullOutput;
	    }
	}
    }
    
}
