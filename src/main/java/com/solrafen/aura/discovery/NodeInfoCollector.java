/*
 * Fetches a node's XML self-description over HTTP and turns it into a NodeInfo holding the node's
 * uuid and host name. queryNodeInfo chooses the URI, registers this node's credentials on the
 * shared client, gets the body through httpRequest and reads it with parseResponse, which uses
 * getDocument and XPath. If the reply carries no host name, one is worked out from the configured
 * host. Any failure is logged and gives null, so callers only need to test for null.
 */
package com.solrafen.aura.discovery;

import com.solrafen.aura.config.NodeConfig;
import com.solrafen.aura.http.HttpClientAuthenticationRegistry;
import com.solrafen.aura.model.NodeInfo;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Query a node to retrieve its UUID
 */
public class NodeInfoCollector {
    private static final Logger LOG = LoggerFactory.getLogger(NodeInfoCollector.class);
    
    private final HttpClient m_HttpClient;
    /**
     * Shared by both XPath lookups; a new XPath object is made from it for each expression.
     */
    private final XPathFactory m_Factory = XPathFactory.newInstance();

    @Inject
    public NodeInfoCollector(HttpClient p_HttpClient) {
        m_HttpClient = p_HttpClient;
    }

    /**
     * Query the node to retrieve its info
     * 
     * @param p_TargetNode
     * @return The NodeInfo or null if unable to query the node.
     */
    public NodeInfo queryNodeInfo(NodeConfig p_TargetNode) {
        String baseUri = p_TargetNode.getBaseUri();
        String uri;
        if (p_TargetNode.getUser() != null) {
            uri = baseUri + "/services/node";
        } else {
            uri = baseUri + "/node";
        }
        // This must run before the request because the client is shared. It sets or clears the
        // credentials for this node's host and port, and the preemptive interceptor then sends
        // them or nothing.
        HttpClientAuthenticationRegistry.register(m_HttpClient, p_TargetNode);

        String response = httpRequest(uri);
        // httpRequest has already logged the cause of a null, whether a bad status or an
        // exception.
        if (response == null) { // Error already printed
            return null;
        }

        // A parse error, XPath error or missing uuid all end in the catch below and give null.
        try {
            NodeInfo node = new NodeInfo();
            parseResponse(response, node);

            // The host name is missing when the element is absent or empty, since the XPath string
            // value is then "", or when getString returned null.
            if (node.getHostname() == null || node.getHostname().length() == 0) {
                // Fetch it
                String host = p_TargetNode.getHost().trim();
                // For a loopback name the machine's own host name is used. Any other host is
                // resolved and its name looked up, so a literal IP may map to a name. If a lookup
                // fails, the trimmed configured host is kept.
                if ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)) {
                    try {
                        host = InetAddress.getLocalHost().getHostName();
                    } catch (Exception ex) {
                        LOG.warn("Can't find hostname for [" + host + "]:" + ex);
                    }
                } else {
                    try {
                        host = InetAddress.getByName(host).getHostName();
                    } catch (Exception ex) {
                        LOG.warn("Can't find hostname for [" + host + "]:" + ex);
                    }
                }
                node.setHostname(host);
            }

            return node;
        } catch (Exception ex) {
            LOG.info("Unable to parse response [" + response + "]: " + ex);
            return null;
        }
    }

    /**
     * Return the response body or null if there was an error.
     * 
     * @param p_Uri
     * @return The content.
     */
    protected String httpRequest(String p_Uri) {
        LOG.info("Querying node info for " + p_Uri);
        String response = null;
        // Asks for XML because parseResponse expects a /node document.
        HttpGet get = new HttpGet(p_Uri);
        get.addHeader("Accept", "application/xml");
        try {
            HttpResponse rep = m_HttpClient.execute(get);
            // Only 200 is accepted; any other status gives null. The finally block still runs on
            // this early return.
            if (rep.getStatusLine().getStatusCode() != 200) {
                LOG.warn("Invalid status getting [" + p_Uri + "]: " + rep.getStatusLine());
                return null;
            }
            // UTF-8 is the fallback for decoding when the entity names no charset.
            response = EntityUtils.toString(rep.getEntity(), "UTF-8");
            if (LOG.isDebugEnabled()) {
                LOG.debug("result:\n" + response);
            }
        } catch (Exception ex) {
            // Exceptions are logged rather than thrown, and response stays null.
            LOG.warn("Error getting [" + p_Uri + "]: " + ex);
        } finally {
            // Hands the connection back to the pool on every path, including errors and non-200
            // replies, so repeated failures can't use up pooled connections.
            get.releaseConnection();
        }
        return response;
    }

    protected void parseResponse(String p_Response, NodeInfo p_Node) throws IOException, SAXException, ParserConfigurationException,
            XPathExpressionException {
        Document dom = getDocument(new StringReader(p_Response));
        // evaluate yields "" when /node/uuid is absent. A reply without a uuid is therefore
        // rejected as an IOException, which queryNodeInfo catches.
        String uuid = m_Factory.newXPath().compile("/node/uuid").evaluate(dom);
        if (uuid == null || uuid.length() == 0) {
            throw new IOException("Node uuid is empty!");
        }
        p_Node.setUUID(uuid);
        // The value may be null or empty; queryNodeInfo fills in a host name in that case.
        p_Node.setHostname(getString(dom, "/node/hostname"));
    }

    private Document getDocument(StringReader p_Reader) throws IOException, SAXException, ParserConfigurationException {
        // A new factory and builder are made on every call, so no parser state is kept between
        // responses.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setValidating(false);
        // The response comes from a remote node: never resolve external entities
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setXIncludeAware(false);
        domFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        return builder.parse(new InputSource(p_Reader));
    }

    /**
     * @return The String, or null if the evaluation fails.
     */
    private String getString(Document p_Document, String p_Xpath) throws XPathExpressionException {
        // A malformed expression still throws. Only failures during evaluation are turned into
        // null.
        XPathExpression expression = m_Factory.newXPath().compile(p_Xpath);
        try {
            return expression.evaluate(p_Document);
        } catch (Exception ex) {
            return null;
        }
    }

}
