/*
 * Polls one node's REST sessions endpoint page by page and turns each session record into per-user
 * usage totals, compute units and rate data in the caller's CollectorContext. Each collectUsage
 * call builds a fresh Poll, which registers authentication, then loops: it posts a filter carrying
 * the stored iteration token, parses the JSON reply, stores the new token and counts the sessions.
 * The loop repeats while the server reports remaining results. When the run ends, it marks the
 * central daemon, and the node daemon when a node user is configured, as healthy or failed. It can
 * also write raw request and response data to files, depending on the poll logging setting.
 */
package com.solrafen.aura.usage.rest;

import com.solrafen.aura.UsageCollector;
import com.solrafen.aura.config.AppConfig;
import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.http.HttpClientAuthenticationRegistry;
import com.solrafen.aura.nodestatus.ServiceState;
import com.solrafen.aura.nodestatus.ServiceStateChecker;
import com.castify.common.io.IoHelper;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.DateCache;
import com.castify.common.util.TimeCache;
import com.castify.common.util.clock.Clock;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Collects usage data by polling the node's REST sessions API.
Algorithm:
1) post a session filter carrying the current iteration token
2) process all elements in the returned session info
3) if the remaining result count is > 0, poll again with the new iteration token
4) otherwise all data has been received and the polling interval is done
*/
public class RestUsageCollector implements UsageCollector {
    
    private static final Logger LOG = LoggerFactory.getLogger(RestUsageCollector.class);

    /**
     * Supplies network capacity and the log folder here; the same instance reaches Poll as
     * m_Config for timeouts and the poll logging action.
     */
    private final AppConfig m_AppConfig;
    private final HttpClient m_HttpClient;
    private final RateAggregator m_RateAggregator;
    private final Clock m_Clock;
    private final ServiceStateChecker.CentralDaemon m_CentralDaemonStateChecker;
    private final ServiceStateChecker.NodeDaemon m_NodeDaemonStateChecker;
    /**
     * Shared by every Poll of this collector, so sequence numbers keep rising across runs and
     * pages; they appear in log lines and in names of dumped poll files.
     */
    private final AtomicLong m_PollSequenceGenerator = new AtomicLong();

    /**
     * Injected by Guice; the constructor only stores its dependencies.
     */
    @Inject
    public RestUsageCollector(AppConfig p_AppConfig,
            HttpClient p_HttpClient, 
            RateAggregator p_RateAggregator,
            Clock p_Clock,
            ServiceStateChecker.CentralDaemon p_CentralDaemonStateChecker, 
            ServiceStateChecker.NodeDaemon p_NodeDaemonStateChecker) {
        
        m_AppConfig = p_AppConfig;
        m_HttpClient = p_HttpClient;
        m_RateAggregator = p_RateAggregator;
        m_Clock = p_Clock;
        m_CentralDaemonStateChecker = p_CentralDaemonStateChecker;
        m_NodeDaemonStateChecker = p_NodeDaemonStateChecker;
    }

    /**
     * A new Poll per call keeps the mapper and page statistics apart from other calls; Poll.poll
     * catches every Exception, so failures show up as service states and log lines rather than
     * being thrown here.
     */
    @Override
    public void collectUsage(CollectorContext p_CollectorContext) {
        new Poll(m_AppConfig, p_CollectorContext).poll();
    }

    @Override
    public void destroy() {

    }
    
    /**
     * incrementAndGet makes the first number 1 and keeps numbers unique even if several Polls run
     * at once.
     */
    private long nextPollSequence() {
        return m_PollSequenceGenerator.incrementAndGet();
    }
    
    /**
     * One collection run for one node: m_PollStats tracks the current page, and the iteration
     * token lives in the CollectorContext so a later run can resume where this one stopped.
     */
    private class Poll {
        
        /**
         * Kept false so that fields added to API responses do not make parsing fail.
         */
        private static final boolean JSON_FAIL_ON_UNKNOWN_PROPERTIES = false;
        
        private final AppConfig m_Config;
        private final CollectorContext m_CollectorContext;
        private final ObjectMapper m_Mapper;
        /**
         * Keyed by the node host; reset after each page, so its counters describe one page at a
         * time.
         */
        private PollStats m_PollStats;

        public Poll(AppConfig p_AppConfig, CollectorContext p_CollectorContext) {
            m_Config = p_AppConfig;
            m_CollectorContext = p_CollectorContext;
            // NON_NULL drops unset fields from requests, and the naming strategy maps Java names
            // to the API's snake case, e.g. iterationToken to iteration_token.
            m_Mapper =  new ObjectMapper();
            // JSON (de)serializer to comply with the API conventions
            m_Mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            m_Mapper.setPropertyNamingStrategy(
                    PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            m_Mapper.configure(
                    DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, 
                    JSON_FAIL_ON_UNKNOWN_PROPERTIES);
            // Built once per Poll from the node's host name; startPoll and reset reuse it for
            // every page.
            m_PollStats = new PollStats(p_CollectorContext.getNodeConfig().getHost());
        }
        
        /**
         * Runs the paging loop for one run. An exception on any page leaves the loop at once;
         * usage from pages already handled stays in the context, and handleError sets service
         * states and possibly the token.
         */
        public void poll() {
            
            NodeConfig nodeCfg = m_CollectorContext.getNodeConfig();
            // A configured node user means requests pass through the node daemon, which decides
            // whether its checker is also updated on success or failure.
            boolean accessThroughNode = nodeCfg.getUser() != null;
            
            try {
                String uri = m_CollectorContext.getNodeConfig().getBaseUri() +
                        "/services/rest/transfers/v1/sessions";
                // Authentication must be registered on the shared client before the first request
                // of the loop.
                HttpClientAuthenticationRegistry.register(
                        m_HttpClient, 
                        nodeCfg);
                // Taken once before the loop, so the final log line reports the duration of all
                // pages together.
                long start = m_Clock.currentTimeMillis();
                // The aggregator is started with the workload data before any page; finish is
                // reached only when the loop completes without an exception.
                m_RateAggregator.start(m_CollectorContext.getWorkloadData());
                do {
                    // Each page gets its own sequence number, so a multi-page run produces several
                    // numbers.
                    m_PollStats.startPoll(nextPollSequence());
                    
                    LOG.debug("Starting " + m_PollStats.getPollInfo());
                    
                    SessionFilter filter = new BaseSessionFilter();
                    String token = m_CollectorContext.getIterationToken();
                    // No stored token means a first run or a failure where none could be
                    // recovered; the request then asks for CURRENT_POSITION.
                    if (token == null) {
                        token = "CURRENT_POSITION";
                    }
                    filter.setIterationToken(token);
                    SessionFilterMessage filterMsg = new SessionFilterMessage();
                    filterMsg.setSessionFilter(filter);

                    // The wrapper is written under the key session_filter; null fields of the
                    // filter are omitted.
                    String jsonStr = m_Mapper.writeValueAsString(filterMsg);
                    StringEntity requestEntity = 
                            new StringEntity(jsonStr, ContentType.APPLICATION_JSON);
                    
                    byte[] response = null;
                    HttpPost postMethod = new HttpPost(uri);
                    // A timeout is set on the request only when configured above zero; zero or
                    // less leaves the client's own setting in place.
                    if (m_Config.getPollingReadTimeout().getMillis() > 0) {
                        HttpConnectionParams.setSoTimeout(
                                postMethod.getParams(), 
                                m_Config.getPollingReadTimeout().getMillisAsInt());
                    }
                    if (m_Config.getHttpConnectTimeout().getMillis() > 0) {
                        HttpConnectionParams.setConnectionTimeout(
                                postMethod.getParams(), 
                                m_Config.getHttpConnectTimeout().getMillisAsInt());
                    }

                    postMethod.setEntity(requestEntity);
                    try {
                        // Goes through the overridable execute hook rather than calling the client
                        // directly.
                        HttpResponse resp = execute(postMethod);
                        int statusCode = resp.getStatusLine().getStatusCode();
                        // The whole body is read before the finally block releases the connection,
                        // so parsing and logging use the byte array, not the stream.
                        response = EntityUtils.toByteArray(resp.getEntity());

                        // A non-200 reply is dumped to file when the logging action is FAILURES
                        // and then raised; no token change happens in that case, so the next run
                        // retries with the same token.
                        if (statusCode != 200) {
                            logFailurePoll(m_PollStats.getPollSequence(), postMethod, response);
                            throw new Exception("Invalid HTTP status ["
                                    + statusCode
                                    + "] in poll [" + m_PollStats + "] uri ["
                                    + uri + "] status line ["
                                    + resp.getStatusLine() + "]");
                        }
                    } finally {
                        postMethod.releaseConnection(); // no more data from server is needed.
                    }
                    
                    // Falls back to lenient parsing if strict parsing fails; if that also fails,
                    // an InvalidJsonResponseException reaches handleError.
                    SessionInfoResultMessage msg = parseResponse(
                            m_Mapper,
                            m_PollStats.getPollSequence(),
                            postMethod, 
                            response,
                            SessionInfoResultMessage.class);
                    // Must run before getSessionInfoResult is used below, because it rejects
                    // replies whose result is missing.
                    checkError(msg, response);
                    SessionInfoResult res = msg.getSessionInfoResult();
                    
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(">>>> received response: " + new String(response, "UTF-8"));
                    }
                    
                    // Stores the new token and decides whether the loop continues before the page
                    // is closed in the stats.
                    handleResult(res, res.getSessionInfo());
                    m_PollStats.endPoll();
                    // A page with no sessions logs only the poll info and duration stats instead
                    // of the full stats.
                    if (m_PollStats.getSessionsActive() + m_PollStats.getSessionsCompleted() == 0) {
                        LOG.info("Completed " + m_PollStats.getPollInfo() 
                                + " " + m_PollStats.getDurationStats() 
                                + " it=" + m_CollectorContext.getIterationToken());
                    } else {
                        LOG.info("Completed " + m_PollStats 
                                + " it=" + m_CollectorContext.getIterationToken());
                    }
                    // Clears the page counters so the next page starts from zero.
                    m_PollStats.reset();
                } while (m_PollStats.continuePolling());
                m_RateAggregator.finish();
                LOG.info("Polled " + nodeCfg.getBaseUri() 
                        + " in " + String.format("%3d ms", 
                                m_Clock.currentTimeMillis() - start) + ": " 
                        + m_CollectorContext.getUsageData() 
                        + " " + m_CollectorContext.getWorkloadData()
                        + " it=" + m_CollectorContext.getIterationToken());
                
                // Reached only after all pages succeed; the node daemon is touched only when
                // requests go through it.
                m_CentralDaemonStateChecker.setState(ServiceState.HEALTHY);
                if (accessThroughNode) {
                    m_NodeDaemonStateChecker.setState(ServiceState.HEALTHY);
                }
            } catch (Exception ex) {
                handleError(ex, accessThroughNode);
            }
        }
        
        /**
         * An error object in the reply wins over a missing result; for the missing-result case the
         * raw body is logged to help diagnosis.
         */
        private void checkError(SessionInfoResultMessage p_ResultMessage, byte[] p_Response)
                throws Exception {
            if (p_ResultMessage.getError() != null) {
                throw new Exception("API request returned error " 
                        + p_ResultMessage.getError());
            }
            if (p_ResultMessage.getSessionInfoResult() == null) {
                LOG.warn("API request returned unexpected, but valid JSON response: \n[" 
                        + new String(p_Response, "UTF-8") + "]");
                throw new Exception("API request returned unexpected, but valid JSON response");
            }
        }
        
        /**
         * With access through the node, the node daemon is marked ERROR and the central daemon
         * UNKNOWN; otherwise only the central daemon is marked ERROR. Only
         * InvalidJsonResponseException changes the token, possibly to null; any other error keeps
         * the token from the last good page.
         */
        private void handleError(Exception p_Ex, boolean p_AccessThroughNode) {
            LogHelper.warn(LOG, "Error in " + m_PollStats.getPollInfo(), p_Ex);
            if (p_AccessThroughNode) {
                m_NodeDaemonStateChecker.setState(ServiceState.ERROR, p_Ex.toString());
                m_CentralDaemonStateChecker.setState(ServiceState.UNKNOWN, p_Ex.toString());
            } else {
                m_CentralDaemonStateChecker.setState(ServiceState.ERROR, p_Ex.toString());
            }

            Throwable cause = p_Ex.getCause();
            if (cause == null) {
                cause = p_Ex;
            }
            if (p_Ex instanceof InvalidJsonResponseException) {
                // Continue from the iteration token extracted from the unparseable
                // response (null if none could be found).
                m_CollectorContext.setIterationToken(
                        ((InvalidJsonResponseException)p_Ex).getIterationToken());
            }
        }
        
        /**
         * Session records flow into four places: page counters, the rate aggregator, usage totals
         * and compute units.
         */
        private void handleResult(
                QueryResult p_Result, 
                List<SessionInfo> p_SessionInfo) {
            
            // The token is stored before sessions are processed, so it is saved even for a page
            // with no session list.
            m_CollectorContext.setIterationToken(p_Result.getIterationToken());
            // A positive remaining count makes the loop fetch the next page with the token just
            // stored, also after a page without sessions.
            m_PollStats.setContinuePolling(p_Result.getRemainingResultCount() > 0);
            
            if (p_SessionInfo == null) {
                return;
            }
            for (SessionInfo info : p_SessionInfo) {
                // Case-sensitive: any direction other than exactly incoming, including null, is
                // counted as outgoing.
                boolean isIncoming = "incoming".equals(info.getDirection()); 
                // Count active and completed sessions, matching status case-insensitively
                if ("RUNNING".equalsIgnoreCase(info.getStatus()) 
                        || "PAUSED".equalsIgnoreCase(info.getStatus())) {
                    m_PollStats.incSessionsActive();
                } else {
                    m_PollStats.incSessionsCompleted();
                }
                
                // Runs for every session, active ones included, unlike the totals below.
                m_RateAggregator.aggregate(info);
                
                // Active sessions are skipped here, matched case-insensitively like the count
                // above. All other sessions go into the totals.
                if ("running".equalsIgnoreCase(info.getStatus()) 
                        || "paused".equalsIgnoreCase(info.getStatus())) {
                    continue;
                }

                // -------------------------------------------------------------------
                // Update totals
                // 
                m_CollectorContext.getUsageData().update(
                        info.getClientUser() != null ? info.getClientUser() : info.getUser(), 
                        info.getBytesTransferred(), 
                        isIncoming);
                
                // -------------------------------------------------------------------
                // Update compute units for the session.
                
                if (m_AppConfig.getNetworkCapacity() != 0) {
                    // 8 bits / byte
                    long bytesPerSec  = m_AppConfig.getNetworkCapacity() / 8;
                    // Integer division truncates. With a capacity of 1,000,000,000 bits,
                    // bytesPerSec is 125,000,000; 500,000,000 bytes give 4 units and 100,000,000
                    // bytes give 0.
                    long computeUnits = info.getBytesTransferred() / bytesPerSec;
                    // Uses the same user key as the totals: the client user when present, else the
                    // session user.
                    m_CollectorContext.getUsageData().updateComputeUnits(
                            info.getClientUser() != null ? info.getClientUser() : info.getUser(), 
                            computeUnits);
                }
            }
        }
        
        /**
         * Parse JSON response by mapping it to POJO. Falls back to lenient parsing 
         * if the normal parsing fails.
         * @param <T> the type of the result
         * @param p_Mapper the initialized object mapper
         * @param p_PollSequence the sequence number of the poll
         * @param p_Request the response request
         * @param p_Response the server response 
         * @param p_ResultType the type of the result
         * @return the POJO parsed from the response
         * @throws Exception any exception reported when parsing in lenient mode
         */
        protected <T> T parseResponse(
                final ObjectMapper p_Mapper, 
                final long p_PollSequence, 
                final HttpUriRequest p_Request, 
                final byte[] p_Response, 
                final Class<T> p_ResultType) throws Exception {
            // Strict parsing of the raw bytes comes first; only a successful parse is logged as a
            // successful poll.
            try {
                T parsed = p_Mapper.readValue(p_Response, p_ResultType);
                logSuccessfulPoll(p_PollSequence, p_Request, p_Response);
                return parsed;
            } catch (Exception ex) {
                // handled with lenient parsing
                LogHelper.error(LOG, "Exception while parsing poll response", ex);
                // The failed response is dumped when the logging action is PARSE_FAILURES or
                // FAILURES, before the lenient attempt.
                logParseFailurePoll(p_PollSequence, p_Request, p_Response);
            }
            // Reached only after the strict parse failed.
            return parseResponseLenient(p_Mapper, p_Response, p_ResultType);
        }
        
        /**
         * Try to parse JSON response in lenient mode -- replacing invalid bytes.
         * @param <T> the type of the result
         * @param p_Mapper the initialized object mapper
         * @param p_Response the server response 
         * @param p_ResultType the type of the result
         * @return the POJO parsed from the response
         * @throws Exception an InvalidJsonResponseException carrying any iteration token 
         * found in the response, if parsing in lenient mode fails
         */
        protected <T> T parseResponseLenient(
                ObjectMapper p_Mapper, 
                byte[] p_Response, 
                Class<T> p_ResultType) throws Exception {
            LOG.warn("Trying to parse in lenient mode.");
            // Decoding through String replaces malformed UTF-8 sequences with replacement
            // characters, which can let the parser succeed on the repaired text.
            String response = new String(p_Response, "UTF-8");
            LOG.warn("Repaired characters:\n" + RepairAnalyzer.listUtf8Repairs(response, 30));
            try {
                return p_Mapper.readValue(response, p_ResultType);
            } catch (Exception ex) {
                // The token is searched in the decoded text so a later run can skip past the page
                // that could not be parsed.
                String iterationToken = extractIterationToken(response);
                if (iterationToken == null) {
                    LOG.warn("Could not extract iteration token from response");
                } else {
                    LOG.warn("Extracted iteration token [" + iterationToken + "]");
                }
                // The token, which may be null, travels in the exception so handleError can store
                // it.
                throw new InvalidJsonResponseException(iterationToken, ex);
            }
        }
        
        /**
         * Look at the response, and try to parse out the iteration token
         * @param p_Response the response to parse the token out of
         * @return iteration token part of the  JSON response 
         * or null if not found.
         */
        protected String extractIterationToken(String p_Response) {
            String iterationToken = null;
            // DOTALL lets .* span line breaks and matches() needs the whole text, so the greedy
            // prefix picks the last occurrence; a value such as "0123456789abcdef" matches, while
            // tokens of any other length or with non-hex characters give null.
            Pattern p = Pattern.compile(
                    ".*\"iteration_token\"\\s*:\\s*\"([0-9a-fA-F]{16})\".*", Pattern.DOTALL);
            Matcher m = p.matcher(p_Response);
            if (m.matches()) {
                iterationToken = m.group(1);
            }
            return iterationToken;
        }
        
        /**
         * Executes the request with the collector's HTTP client.
         * @param p_Request the request to send
         * @return the response
         * @throws ClientProtocolException on HTTP protocol error
         * @throws IOException on IO error
         */
        protected HttpResponse execute(final HttpUriRequest p_Request)
          throws ClientProtocolException, IOException {
            // Kept as a separate protected method so the request sending can be overridden.
            return m_HttpClient.execute(p_Request);
        }
        
        private void logSuccessfulPoll(final long p_PollSequence, final HttpUriRequest p_Request, 
                final byte[] p_Response) {
            // Successful polls are dumped only for the ALL action.
            if (m_Config.getPollLoggingAction() == AppConfig.PollLoggingAction.ALL) {
                logPoll(p_PollSequence, p_Request, p_Response);
            }
        }
        
        private void logParseFailurePoll(final long p_PollSequence, final HttpUriRequest p_Request, 
                final byte[] p_Response) {
            // Parse failures are dumped for PARSE_FAILURES and FAILURES.
            if (m_Config.getPollLoggingAction() == AppConfig.PollLoggingAction.PARSE_FAILURES
                    || m_Config.getPollLoggingAction() == AppConfig.PollLoggingAction.FAILURES) {
                logPoll(p_PollSequence, p_Request, p_Response);
            }
        }
        
        private void logFailurePoll(final long p_PollSequence, final HttpUriRequest p_Request, 
                final byte[] p_Response) {
            
            // HTTP status failures are dumped only for FAILURES.
            if (m_Config.getPollLoggingAction() == AppConfig.PollLoggingAction.FAILURES) {
                logPoll(p_PollSequence, p_Request, p_Response);
            }
        }
        
        /**
         * Writes one file per poll named by date, time with colons replaced by dots, and sequence
         * number; it holds the request line, not the request body, then the raw response bytes.
         * Any error is only logged, so dumping never interrupts polling.
         */
        private void logPoll(final long p_PollSequence, final HttpUriRequest p_Request, 
                final byte[] p_Response) {
            FileOutputStream fos = null;
            try {
                long now = System.currentTimeMillis();
                File f = new File(m_AppConfig.getLogFolderPath(), DateCache.DEFAULT.formatDate(now)
                    + "T" + TimeCache.DEFAULT.formatTime(now).replace(':', '.')
                    + "_poll_" + p_PollSequence + ".bin");
                // Creates the log folder if it does not exist yet, so the first dump does not
                // fail.
                f.getParentFile().mkdirs();
                fos = new FileOutputStream(f);
                fos.write("Request\n".getBytes("UTF-8"));
                fos.write(p_Request.getRequestLine().toString().getBytes("UTF-8"));
                fos.write("\n\nResponse\n".getBytes("UTF-8"));
                fos.write(p_Response);
            } catch (Exception ex) {
                LOG.warn("Cannot log poll request/response: " + ex);
            } finally {
                // Runs on both paths; fos is still null if the file could not be opened.
                IoHelper.close(fos);
            }
        }
    }
}
