package com.solrafen.common.jaxb;

import com.castify.common.xml.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * A class for simplifying validation and marshalling of XML objects.
 */
public abstract class AbstractJaxbHelper {
    /**
     * The JAXBContext instance used for marshalling to and unmarshalling from XML.
     */
    private final JAXBContext m_Context;

    /**
     * The URL of the schema against which the XML is checked.
     */
    private final URL m_SchemaUrl;

    /**
     * The Schema against which the XML is checked
     */
    private final Source m_Schema;

    /**
     * Create a new {@link AbstractJaxbHelper}, used to validate and marshal XML objects.
     *
     * @param context the JAXBContext for reading objects of this type.
     * @param schemaUrl the URL of a schema against which the XML is to be validated. May be
     * <code>null</code>, in which case no schema is set.
     */
    protected AbstractJaxbHelper(JAXBContext context, URL schemaUrl)
    {
        m_Context = context;

        if (schemaUrl == null) {
            m_SchemaUrl = null;
            m_Schema = null;
        } else {
            m_SchemaUrl = schemaUrl;
            m_Schema = new StreamSource(m_SchemaUrl.toExternalForm());
        }
    }

    /**
     * Validate an XML string against the schema.
     */
    public void validate(String xml)
        throws SAXException, IOException
    {
        validate(new StreamSource(new StringReader(xml)));
    }

    /**
     * Validate an XML instance against the schema.
     */
    public void validate(Source xml)
        throws SAXException, IOException
    {
        SAXSource source = null;
        if (xml instanceof SAXSource) {
            source = (SAXSource)xml;
        } else {
            source = new SAXSource(SAXSource.sourceToInputSource(xml));
        }
        XMLHelper.validateWithSchema(source, m_Schema);
    }

    public String marshal(Object obj)
        throws JAXBException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        marshal(baos, obj);
        return baos.toString("UTF-8");
    }

    public void marshal(OutputStream out, Object obj)
        throws JAXBException
    {
        Marshaller marshaller = m_Context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(obj, out);
    }

    public void marshal(File out, Object obj)
        throws JAXBException
    {
        Marshaller marshaller = m_Context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(obj, out);
    }

    /**
     * Convert an XML file to an object of the appropriate class.
     *
     * @param source contains XML representing an object of this type.
     * @return an object of this type.
     * @throws JAXBException if the XML could not be parsed.
     * @throws SAXException if the string could not be parsed
     */
    public <T> T unmarshal(Class<T> rootElement, File source)
        throws JAXBException, SAXException
    {
        return unmarshal(rootElement, new StreamSource(source));
    }

    /**
     * Convert an XML stream to an object of the appropriate class.
     *
     * @param source contains XML representing an object of this type.
     * @return an object of this type.
     * @throws JAXBException if the XML could not be parsed.
     * @throws SAXException if the string could not be parsed
     */
    public <T> T unmarshal(Class<T> rootElement, InputStream source)
        throws JAXBException, SAXException
    {
        return unmarshal(rootElement, new StreamSource(source));
    }

    /**
     * Convert an XML string to an object of the appropriate class.
     *
     * @param source contains XML representing an object of this type.
     * @return an object of this type.
     * @throws JAXBException if the XML could not be parsed.
     * @throws SAXException if the string could not be parsed
     */
    public <T> T unmarshal(Class<T> rootElement, String source)
        throws JAXBException, SAXException
    {
        return unmarshal(rootElement, new StreamSource(new StringReader(source)));
    }

    /**
     * Convert an XML source to an object of the appropriate class.
     *
     * @param source contains XML representing an object of this type.
     * @return an object of this type.
     * @throws JAXBException if the XML could not be parsed.
     * @throws SAXException if the string could not be parsed
     */
    public <T> T unmarshal(Class<T> rootElement, Source source)
        throws JAXBException, SAXException
    {
        return unmarshal(rootElement, source, false);
    }

    /**
     * Convert an XML source to an object of the appropriate class.
     *
     * @param source contains XML representing an object of this type.
     * @param validate Perform schema validation as part of unmarshalling when <code>true</code>
     * @return an object of this type.
     * @throws JAXBException if the XML could not be parsed.
     * @throws SAXException if the string could not be parsed
     */
    public <T> T unmarshal(Class<T> rootElement, Source source, boolean validate)
        throws JAXBException, SAXException
    {
        // use JAXP to enable schema validation
        Unmarshaller unmarshaller = m_Context.createUnmarshaller();
        if (validate) {
            unmarshaller.setSchema(SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(m_SchemaUrl));
        }

        JAXBElement<T> doc = unmarshaller.unmarshal(source, rootElement);
        return doc.getValue();
    }
}
