/*
 * Stand-in for the node API that aura polls, which cannot be had here: a small HTTP(S) server
 * that serves the node info, the daemon info and the sessions REST API from a journal file.
 */
package nodeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node API replacement. The journal holds one JSON session object per line; an iteration token
 * is the position of the next line, as 16 hex digits, and "CURRENT_POSITION" is the first line.
 * The journal is read anew on each request, so appended lines are served.
 */
public class NodeApiServer {

    private static final Logger LOG = LoggerFactory.getLogger(NodeApiServer.class);

    private static final String SESSIONS_PATH = "/services/rest/transfers/v1/sessions";

    private final HttpServer m_Server;
    private final Path m_Journal;
    private final String m_Uuid;
    private final String m_Hostname;
    private final int m_PageSize;
    private final String m_Authorization;

    /**
     * @param p_Port port, 0 for any free one
     * @param p_Journal session journal
     * @param p_Uuid node UUID
     * @param p_Hostname node hostname, may be null
     * @param p_PageSize sessions per answer at most
     * @param p_UserPassword "user:password" asked for with HTTP Basic, or null
     * @param p_Ssl context to serve HTTPS with, or null for HTTP
     * @throws IOException when the port cannot be bound
     */
    public NodeApiServer(int p_Port, Path p_Journal, String p_Uuid, String p_Hostname,
                         int p_PageSize, String p_UserPassword, SSLContext p_Ssl)
        throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", p_Port);
        if (p_Ssl == null) {
            m_Server = HttpServer.create(address, 0);
        } else {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(p_Ssl));
            m_Server = server;
        }
        m_Journal = p_Journal;
        m_Uuid = p_Uuid;
        m_Hostname = p_Hostname;
        m_PageSize = p_PageSize;
        m_Authorization = p_UserPassword == null ? null : "Basic "
            + Base64.getEncoder().encodeToString(p_UserPassword.getBytes(StandardCharsets.UTF_8));
        m_Server.createContext("/", this::handle);
    }

    public void start() {
        m_Server.start();
        LOG.info("Node API on port " + getPort() + " serving journal " + m_Journal);
    }

    public void stop() {
        m_Server.stop(0);
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    private void handle(HttpExchange p_Exchange) throws IOException {
        try {
            String path = p_Exchange.getRequestURI().getPath();
            String method = p_Exchange.getRequestMethod();
            LOG.info(method + " " + path);
            if (m_Authorization != null
                && !m_Authorization.equals(p_Exchange.getRequestHeaders().getFirst("Authorization"))) {
                p_Exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"node\"");
                send(p_Exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && ("/node".equals(path) || "/services/node".equals(path))) {
                String xml = "<node><uuid>" + m_Uuid + "</uuid>"
                    + (m_Hostname == null ? "" : "<hostname>" + m_Hostname + "</hostname>") + "</node>";
                send(p_Exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && "/info".equals(path)) {
                send(p_Exchange, 200, "application/json",
                     ("{\"node_id\":\"" + m_Uuid + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && SESSIONS_PATH.equals(path)) {
                send(p_Exchange, 200, "application/json", sessions(p_Exchange.getRequestBody()));
            } else {
                send(p_Exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            LOG.warn("Request failed: " + ex);
            send(p_Exchange, 500, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            p_Exchange.close();
        }
    }

    /**
     * Answers a session filter with the page of journal lines that starts at its token. The lines
     * are copied as they are, bytes included.
     */
    private byte[] sessions(InputStream p_Request) throws IOException {
        JsonNode token = new ObjectMapper().readTree(p_Request).path("session_filter").path("iteration_token");
        List<byte[]> lines = readJournal();
        int pos = parseToken(token.getTextValue(), lines.size());
        if (pos < 0) {
            return ("{\"error\":{\"code\":400,\"reason\":\"Invalid iteration token\",\"user_message\":"
                    + "\"Iteration token [" + token.getTextValue() + "] was never issued\"}}")
                .getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream sessions = new ByteArrayOutputStream();
        int count = 0;
        while (pos < lines.size() && count < m_PageSize) {
            byte[] line = lines.get(pos++);
            if (line.length > 0) {
                sessions.write(count++ > 0 ? new byte[] { ',' } : new byte[0]);
                sessions.write(line);
            }
        }
        int remaining = 0;
        for (int i = pos; i < lines.size(); i++) {
            remaining += lines.get(i).length > 0 ? 1 : 0;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(String.format("{\"session_info_result\":{\"iteration_token\":\"%016x\","
                                + "\"result_count\":%d,\"remaining_result_count\":%d,\"session_info\":[",
                                pos, count, remaining).getBytes(StandardCharsets.UTF_8));
        sessions.writeTo(out);
        out.write("]}}".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * @return the position a token names, or -1 for a token never issued
     */
    private static int parseToken(String p_Token, int p_LineCount) {
        if ("CURRENT_POSITION".equals(p_Token)) {
            return 0;
        }
        if (p_Token == null || !p_Token.matches("[0-9a-f]{16}")) {
            return -1;
        }
        long pos = Long.parseLong(p_Token, 16);
        return pos <= p_LineCount ? (int) pos : -1;
    }

    /**
     * @return the complete lines of the journal, blank ones as empty arrays; a last line without
     * its line feed is still being written and left out
     */
    private List<byte[]> readJournal() throws IOException {
        byte[] content = Files.readAllBytes(m_Journal);
        List<byte[]> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length; i++) {
            if (content[i] == '\n') {
                int end = i > start && content[i - 1] == '\r' ? i - 1 : i;
                String text = new String(content, start, end - start, StandardCharsets.ISO_8859_1);
                lines.add(text.trim().isEmpty() ? new byte[0]
                    : Arrays.copyOfRange(content, start, end));
                start = i + 1;
            }
        }
        return lines;
    }

    private static void send(HttpExchange p_Exchange, int p_Status, String p_Type, byte[] p_Body)
        throws IOException {
        p_Exchange.getResponseHeaders().set("Content-Type", p_Type);
        p_Exchange.sendResponseHeaders(p_Status, p_Body.length);
        try (OutputStream out = p_Exchange.getResponseBody()) {
            out.write(p_Body);
        }
    }

    private static SSLContext sslContext(String p_Keystore, String p_Password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(p_Keystore)) {
            keyStore.load(in, p_Password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, p_Password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Options: --journal FILE (required), --port N (40001), --uuid UUID (random),
     * --hostname NAME, --page-size N (100), --auth USER:PASSWORD,
     * --keystore FILE and --keystore-password PASSWORD (HTTPS).
     */
    public static void main(String[] p_Args) throws Exception {
        int port = 40001;
        int pageSize = 100;
        String journal = null;
        String uuid = UUID.randomUUID().toString();
        String hostname = null;
        String auth = null;
        String keystore = null;
        String keystorePassword = "";
        for (int i = 0; i + 1 < p_Args.length; i += 2) {
            String value = p_Args[i + 1];
            switch (p_Args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--journal": journal = value; break;
                case "--uuid": uuid = value; break;
                case "--hostname": hostname = value; break;
                case "--page-size": pageSize = Integer.parseInt(value); break;
                case "--auth": auth = value; break;
                case "--keystore": keystore = value; break;
                case "--keystore-password": keystorePassword = value; break;
                default: throw new IllegalArgumentException("Unknown option " + p_Args[i]);
            }
        }
        if (journal == null) {
            throw new IllegalArgumentException("--journal FILE is required");
        }
        new NodeApiServer(port, Paths.get(journal), uuid, hostname, pageSize, auth,
                          keystore == null ? null : sslContext(keystore, keystorePassword)).start();
    }
}
