/*
 * Stand-in for the XML helper of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.xml;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Validates XML against a W3C XML schema.
 */
public class XMLHelper {

    /**
     * @param p_Xml the XML to check
     * @param p_Schema the schema
     * @throws SAXException when the XML does not follow the schema
     * @throws IOException when either cannot be read
     */
    public static void validateWithSchema(SAXSource p_Xml, Source p_Schema)
        throws SAXException, IOException {
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(p_Schema)
            .newValidator()
            .validate(p_Xml);
    }
}
