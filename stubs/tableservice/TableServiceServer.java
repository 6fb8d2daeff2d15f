/*
 * Stand-in for the Azure Table service, which cannot be had here (the served emulator refuses the
 * AtomPub protocol that the SDK in use speaks): a small HTTP server that keeps entities in memory
 * and does the table operations the SDK sends, in AtomPub. Request signatures are not checked.
 */
package tableservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table service replacement: retrieve, insert, insertOrReplace, merge and query with a filter of
 * one comparison. Every table exists from its first use.
 */
public class TableServiceServer {

    private static final Logger LOG = LoggerFactory.getLogger(TableServiceServer.class);

    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String D_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    private static final String M_NS = D_NS + "/metadata";
    private static final DateTimeFormatter EDM_DATE =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern PATH =
        Pattern.compile("/([^/]+)/([A-Za-z][A-Za-z0-9]*)(?:\\((.*)\\))?");
    private static final Pattern KEYS =
        Pattern.compile("PartitionKey='((?:[^']|'')*)',RowKey='((?:[^']|'')*)'");
    private static final Pattern FILTER =
        Pattern.compile("\\s*\\(?\\s*(\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+(.+?)\\s*\\)?\\s*");

    /**
     * A stored entity: its properties as written, each with its Edm type, and its ETag.
     */
    private static class Entity {
        final Map<String, String[]> m_Properties = new LinkedHashMap<>();
        String m_ETag;
    }

    private final HttpServer m_Server;
    private final Map<String, Map<String, Entity>> m_Tables = new TreeMap<>();
    private final AtomicLong m_Version = new AtomicLong();

    /**
     * @param p_Port port, 0 for any free one
     * @throws IOException when the port cannot be bound
     */
    public TableServiceServer(int p_Port) throws IOException {
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_Port), 0);
        m_Server.createContext("/", this::handle);
    }

    public void start() {
        m_Server.start();
        LOG.info("Table service on port " + getPort());
    }

    public void stop() {
        m_Server.stop(0);
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    private void handle(HttpExchange p_Exchange) throws IOException {
        try {
            String method = p_Exchange.getRequestMethod();
            String tunneled = p_Exchange.getRequestHeaders().getFirst("X-HTTP-Method");
            if (tunneled != null) {
                method = tunneled;
            }
            String path = URLDecoder.decode(p_Exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            LOG.info(method + " " + path);
            Matcher m = PATH.matcher(path);
            if (!m.matches()) {
                error(p_Exchange, 400, "InvalidUri", "Invalid path [" + path + "]");
                return;
            }
            String base = "http://" + p_Exchange.getRequestHeaders().getFirst("Host") + "/" + m.group(1) + "/";
            String table = m.group(2);
            String keys = m.group(3);
            Matcher k = KEYS.matcher(keys == null ? "" : keys);
            boolean hasKeys = k.matches();
            String ifMatch = p_Exchange.getRequestHeaders().getFirst("If-Match");
            synchronized (m_Tables) {
                Map<String, Entity> rows = m_Tables.computeIfAbsent(table, p_Name -> new TreeMap<>());
                if ("GET".equals(method) && hasKeys) {
                    Entity entity = rows.get(key(unquote(k.group(1)), unquote(k.group(2))));
                    if (entity == null) {
                        error(p_Exchange, 404, "ResourceNotFound", "The specified resource does not exist.");
                    } else {
                        p_Exchange.getResponseHeaders().set("ETag", entity.m_ETag);
                        send(p_Exchange, 200, xmlHead() + entry(base, table, entity, true));
                    }
                } else if ("GET".equals(method)) {
                    query(p_Exchange, base, table, rows);
                } else if ("POST".equals(method) && !hasKeys) {
                    Entity entity = parse(p_Exchange);
                    String key = key(entity);
                    if (rows.containsKey(key)) {
                        error(p_Exchange, 409, "EntityAlreadyExists", "The specified entity already exists.");
                    } else {
                        store(rows, key, entity);
                        p_Exchange.getResponseHeaders().set("ETag", entity.m_ETag);
                        send(p_Exchange, 201, xmlHead() + entry(base, table, entity, true));
                    }
                } else if ("PUT".equals(method) && hasKeys && ifMatch == null) {
                    Entity entity = parse(p_Exchange);
                    store(rows, key(entity), entity);
                    p_Exchange.getResponseHeaders().set("ETag", entity.m_ETag);
                    send(p_Exchange, 204, null);
                } else if ("MERGE".equals(method) && hasKeys) {
                    String key = key(unquote(k.group(1)), unquote(k.group(2)));
                    Entity old = rows.get(key);
                    if (old == null) {
                        error(p_Exchange, 404, "ResourceNotFound", "The specified resource does not exist.");
                    } else if (ifMatch != null && !"*".equals(ifMatch) && !ifMatch.equals(old.m_ETag)) {
                        error(p_Exchange, 412, "UpdateConditionNotSatisfied",
                              "The update condition specified in the request was not satisfied.");
                    } else {
                        Entity merged = new Entity();
                        merged.m_Properties.putAll(old.m_Properties);
                        merged.m_Properties.putAll(parse(p_Exchange).m_Properties);
                        store(rows, key, merged);
                        p_Exchange.getResponseHeaders().set("ETag", merged.m_ETag);
                        send(p_Exchange, 204, null);
                    }
                } else {
                    error(p_Exchange, 501, "NotImplemented", "Operation not supported: " + method + " " + path);
                }
            }
        } catch (Exception ex) {
            LOG.warn("Request failed: " + ex);
            error(p_Exchange, 400, "InvalidInput", ex.toString());
        } finally {
            p_Exchange.close();
        }
    }

    private void query(HttpExchange p_Exchange, String p_Base, String p_Table, Map<String, Entity> p_Rows)
        throws IOException {
        String filter = null;
        String rawQuery = p_Exchange.getRequestURI().getRawQuery();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (param.startsWith("$filter=")) {
                filter = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
            }
        }
        Matcher f = FILTER.matcher(filter == null ? "" : filter);
        if (filter != null && !f.matches()) {
            error(p_Exchange, 400, "InvalidInput", "Unsupported filter [" + filter + "]");
            return;
        }
        StringBuilder feed = new StringBuilder(xmlHead())
            .append("<feed xml:base=\"").append(escape(p_Base)).append("\" xmlns=\"").append(ATOM_NS)
            .append("\" xmlns:d=\"").append(D_NS).append("\" xmlns:m=\"").append(M_NS).append("\">")
            .append("<id>").append(escape(p_Base + p_Table)).append("</id><title type=\"text\">")
            .append(p_Table).append("</title><updated>").append(EDM_DATE.format(Instant.now()))
            .append("</updated><link rel=\"self\" title=\"").append(p_Table).append("\" href=\"")
            .append(p_Table).append("\" />");
        for (Entity entity : p_Rows.values()) {
            if (filter == null || matches(entity, f.group(1), f.group(2), f.group(3))) {
                feed.append(entry(p_Base, p_Table, entity, false));
            }
        }
        send(p_Exchange, 200, feed.append("</feed>").toString());
    }

    /**
     * Compares the property with the literal as numbers for numeric literals, as text otherwise.
     */
    private static boolean matches(Entity p_Entity, String p_Property, String p_Operator, String p_Literal) {
        String[] property = p_Entity.m_Properties.get(p_Property);
        if (property == null) {
            return false;
        }
        String literal = p_Literal;
        int cmp;
        if (literal.matches("-?\\d+(\\.\\d+)?[LlDd]?")) {
            literal = literal.replaceAll("[LlDd]$", "");
            try {
                cmp = new BigDecimal(property[1]).compareTo(new BigDecimal(literal));
            } catch (NumberFormatException ex) {
                return false;
            }
        } else {
            Matcher quoted = Pattern.compile("(?:\\w+)?'((?:[^']|'')*)'").matcher(literal);
            cmp = property[1].compareTo(quoted.matches() ? unquote(quoted.group(1)) : literal);
        }
        switch (p_Operator) {
            case "eq": return cmp == 0;
            case "ne": return cmp != 0;
            case "gt": return cmp > 0;
            case "ge": return cmp >= 0;
            case "lt": return cmp < 0;
            default: return cmp <= 0;
        }
    }

    /**
     * Reads the properties of an Atom entry, each as its Edm type (null for a string) and value.
     */
    private static Entity parse(HttpExchange p_Exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(p_Exchange.getRequestBody()).getDocumentElement();
        Node properties = root.getElementsByTagNameNS(M_NS, "properties").item(0);
        Entity entity = new Entity();
        for (Node n = properties.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null property is not stored, as in the table service itself
            if (n instanceof Element && !"Timestamp".equals(n.getLocalName())
                && !"true".equals(((Element) n).getAttributeNS(M_NS, "null"))) {
                Element e = (Element) n;
                String type = e.hasAttributeNS(M_NS, "type") ? e.getAttributeNS(M_NS, "type") : null;
                entity.m_Properties.put(e.getLocalName(), new String[] { type, e.getTextContent() });
            }
        }
        return entity;
    }

    private void store(Map<String, Entity> p_Rows, String p_Key, Entity p_Entity) {
        Instant now = Instant.now();
        String timestamp = EDM_DATE.format(now);
        p_Entity.m_Properties.put("Timestamp", new String[] { "Edm.DateTime", timestamp });
        p_Entity.m_ETag = "W/\"datetime'" + timestamp.replace(":", "%3A") + "'-" + m_Version.incrementAndGet() + "\"";
        p_Rows.put(p_Key, p_Entity);
    }

    private static String entry(String p_Base, String p_Table, Entity p_Entity, boolean p_Namespaces) {
        String[] pk = p_Entity.m_Properties.get("PartitionKey");
        String[] rk = p_Entity.m_Properties.get("RowKey");
        String href = p_Table + "(PartitionKey='" + pk[1].replace("'", "''") + "',RowKey='"
                      + rk[1].replace("'", "''") + "')";
        StringBuilder sb = new StringBuilder("<entry");
        if (p_Namespaces) {
            sb.append(" xml:base=\"").append(escape(p_Base)).append("\" xmlns=\"").append(ATOM_NS)
              .append("\" xmlns:d=\"").append(D_NS).append("\" xmlns:m=\"").append(M_NS).append("\"");
        }
        sb.append(" m:etag=\"").append(escape(p_Entity.m_ETag)).append("\"><id>")
          .append(escape(p_Base + href)).append("</id><title type=\"text\"></title><updated>")
          .append(p_Entity.m_Properties.get("Timestamp")[1])
          .append("</updated><author><name /></author><link rel=\"edit\" title=\"").append(p_Table)
          .append("\" href=\"").append(escape(href)).append("\" /><content type=\"application/xml\"><m:properties>");
        for (Map.Entry<String, String[]> property : p_Entity.m_Properties.entrySet()) {
            String[] value = property.getValue();
            sb.append("<d:").append(property.getKey());
            if (value[0] != null) {
                sb.append(" m:type=\"").append(value[0]).append("\"");
            }
            sb.append(">").append(escape(value[1])).append("</d:").append(property.getKey()).append(">");
        }
        return sb.append("</m:properties></content></entry>").toString();
    }

    private static String key(Entity p_Entity) {
        return key(p_Entity.m_Properties.get("PartitionKey")[1], p_Entity.m_Properties.get("RowKey")[1]);
    }

    private static String key(String p_PartitionKey, String p_RowKey) {
        return p_PartitionKey + "\u0000" + p_RowKey;
    }

    private static String unquote(String p_Value) {
        return p_Value.replace("''", "'");
    }

    private static String xmlHead() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
    }

    private static String escape(String p_Text) {
        return p_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void error(HttpExchange p_Exchange, int p_Status, String p_Code, String p_Message)
        throws IOException {
        send(p_Exchange, p_Status, xmlHead() + "<error xmlns=\"" + M_NS + "\"><code>" + p_Code
             + "</code><message xml:lang=\"en-US\">" + escape(p_Message) + "</message></error>");
    }

    private static void send(HttpExchange p_Exchange, int p_Status, String p_Body) throws IOException {
        if (p_Body == null) {
            p_Exchange.sendResponseHeaders(p_Status, -1);
            return;
        }
        byte[] body = p_Body.getBytes(StandardCharsets.UTF_8);
        p_Exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=utf-8");
        p_Exchange.sendResponseHeaders(p_Status, body.length);
        try (OutputStream out = p_Exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Options: --port N (10002).
     */
    public static void main(String[] p_Args) throws IOException {
        int port = 10002;
        if (p_Args.length == 2 && "--port".equals(p_Args[0])) {
            port = Integer.parseInt(p_Args[1]);
        } else if (p_Args.length > 0) {
            throw new IllegalArgumentException("Usage: TableServiceServer [--port N]");
        }
        new TableServiceServer(port).start();
    }
}
