/*
 * Tests AbstractJaxbHelper through a subclass bound to a JAXB context for Node and the schema
 * resource /jaxb/node.xsd. A valid Node is marshalled, validated and read back. A document without
 * uuid is then expected to fail both validation and validating unmarshal.
 */
package com.solrafen.common.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * Marshal, unmarshal and schema validation through a helper subclass.
 */
class AbstractJaxbHelperTest {

    /**
     * Element of the test schema.
     */
    @XmlRootElement(name = "node")
    public static class Node {
        @XmlElement
        public String uuid;
        @XmlElement
        public String hostname;
    }

    /**
     * Passes the context and the schema URL to the base class. A missing resource would make
     * getResource return null.
     */
    private static class NodeHelper extends AbstractJaxbHelper {
        NodeHelper() throws Exception {
            super(JAXBContext.newInstance(Node.class),
                  AbstractJaxbHelperTest.class.getResource("/jaxb/node.xsd"));
        }
    }

    @Test
    void marshalsUnmarshalsAndValidates() throws Exception {
        NodeHelper helper = new NodeHelper();
        Node node = new Node();
        node.uuid = "1234";
        node.hostname = "host1";

        String xml = helper.marshal(node);
        // The marshalled XML is passed as the failure message, so a mismatch shows the whole
        // document.
        assertTrue(xml.contains("<uuid>1234</uuid>"), xml);
        helper.validate(xml);

        // With the flag true, the helper is expected to validate while unmarshalling, as the
        // UnmarshalException check below shows.
        Node read = helper.unmarshal(Node.class, new StreamSource(new StringReader(xml)), true);
        assertEquals("1234", read.uuid);
        assertEquals("host1", read.hostname);

        // This document has only hostname and no uuid, and the schema must reject it.
        String invalid = "<node><hostname>host1</hostname></node>";
        assertThrows(SAXException.class, () -> helper.validate(invalid));
        assertThrows(UnmarshalException.class,
            () -> helper.unmarshal(Node.class, new StreamSource(new StringReader(invalid)), true));
    }
}
