/*
 * Converts between XML and JAXB-bound objects. It unmarshals from byte streams or files, marshals
 * to strings or files, and builds validation schemas from an XSD stream. Each operation makes a
 * new JAXBContext from the runtime class of the object passed in. Methods that require a schema
 * log and return null or false when it is null. getSchema itself returns null on a parse failure,
 * so that failure becomes a refusal further on. Errors are logged and turned into null or false,
 * except in the two stream unmarshal methods, which throw JAXBException to the caller.
 */
package com.valsato.bosch.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class UnMarshalJAXB
{
    private static final Logger LOGGER                                  = LoggerFactory.getLogger(UnMarshalJAXB.class);

    public static final String  CFF2_XSD_NAME                           = "Container_File_Format_v2_Schema.xsd";
    public static final String  BASVARIANTINFO_XSD_NAME                 = "Bas_Variant_Info.xsd";
    public static final String  CFF3_XSD_NAME                           = "Container_File_Format_v3_Schema.xsd";
    public static final String  CRM_XSD_NAME                            = "eBike_CRM_Schema.xsd";

    /**
     * Instance field despite its constant-style name, so each instance holds its own W3C XML
     * Schema factory.
     */
    public final SchemaFactory  SCHEMA_FACTORY                          = SchemaFactory
            .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    // custom character escape handler used when marshalling to file
    private static final String                      JAXB_CHARACTER_ESCAPE_HANDLER = "com.sun.xml.bind.marshaller.CharacterEscapeHandler";
    /**
     * One handler object is shared by all instances. It is installed only by the JAXBElement
     * overload of marshallToFile.
     */
    private static final JAXBCustomCharacterEscapeHandler CHARACTER_ESCAPE_HANDLER = new JAXBCustomCharacterEscapeHandler();

    /**
     * The object argument only supplies its runtime class, and a null object fails at getClass. No
     * schema is set, so any well-formed XML that binds to the class is accepted.
     */
    public <U> U unmarshalWithoutValidation(U object, ByteArrayInputStream unmarshalStream) throws JAXBException
    {
        JAXBContext jc = JAXBContext.newInstance(object.getClass());
        Unmarshaller unmarshaller = jc.createUnmarshaller();

        // The cast is unchecked. If the root element binds to another class, the
        // ClassCastException appears at the caller's assignment.
        object = (U) unmarshaller.unmarshal(unmarshalStream);
        return object;
    }

    /**
     * Like the method above but validating. Schema violations come back as a thrown JAXBException.
     */
    public <U> U unmarshal(U object, ByteArrayInputStream unmarshalStream, Schema schema) throws JAXBException
    {
        if (schema == null)
        {
            LOGGER.error("Schema not provided for unmarshalling... Won't do unmarshalling!");
            return null;
        }

        JAXBContext jc = JAXBContext.newInstance(object.getClass());
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        unmarshaller.setSchema(schema);

        object = (U) unmarshaller.unmarshal(unmarshalStream);
        return object;
    }

    /**
     * Unlike the stream variant, it catches JAXBException. A null result therefore means a missing
     * schema, an unreadable file or a validation failure.
     */
    public <U> U unmarshall(U object, File xml, Schema schema)
    {
        if (schema == null)
        {
            LOGGER.error("Schema not provided for unmarshalling... Won't do unmarshalling!");
            return null;
        }
        try
        {
            JAXBContext jc = JAXBContext.newInstance(object.getClass());
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            unmarshaller.setSchema(schema);
            object = (U) unmarshaller.unmarshal(xml);
            LOGGER.info("File-Import successful of File: {}", xml);
            return object;
        }
        catch (JAXBException e)
        {
            LOGGER.error("Unable to read xml-File: {}", xml, e);
            return null;
        }
    }

    /**
     * The stream is not closed here. A SAXException, such as a malformed XSD, gives null.
     */
    public Schema getSchema(InputStream inputStream)
    {
        try
        {
            return SCHEMA_FACTORY.newSchema(new StreamSource(inputStream));
        }
        catch (SAXException ex)
        {
            LOGGER.error("Error loading Schema ", ex);
        }
        return null;
    }

    /**
     * Marshals an object to a string without a schema. Attention: This does not validate the object!
     */
    public <Type> String marshallToString(Type objectToMarshall)
    {
        // Passes a null schema, so the output is never validated.
        return marshallToString(objectToMarshall, null);
    }

    public <Type> String marshallToString(Type objectToMarshall, Schema schema)
    {
        // Stays null if any JAXB step fails, which signals failure to the caller.
        String xml = null;

        StringWriter writer = new StringWriter();

        try
        {
            JAXBContext jc = JAXBContext.newInstance(objectToMarshall.getClass());
            Marshaller marshaller = jc.createMarshaller();

            if (schema != null)
            {
                marshaller.setSchema(schema);
            }
            // Produces indented, line-broken XML rather than a single line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(objectToMarshall, writer);
            xml = writer.toString();
            LOGGER.info("cff-creation successful");
        }
        catch (JAXBException e)
        {
            LOGGER.error("Error in cff-creation", e);
        }

        return xml;
    }

    /**
     * Marshals the pojo itself. Under JAXB, its class must map to a root element, or marshal
     * throws and false is returned.
     */
    public <U> boolean marshallToFile(U pojo, File file, Schema schema)
    {
        if (schema == null)
        {
            LOGGER.error("Schema not provided for marshalling... Won't do marshalling!");
            return false;
        }
        try
        {
            JAXBContext jc = JAXBContext.newInstance(pojo.getClass());
            Marshaller m = jc.createMarshaller();
            m.setSchema(schema);
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(pojo, file);
            LOGGER.info("marshallToFile successful");
        }
        catch (JAXBException e)
        {
            LOGGER.error("marshallToFile not successful", e);
            return false;
        }

        // True only after marshal has finished writing the file.
        return true;
    }

    /**
     * The context comes from the pojo's class, but root is what gets written, so types without
     * their own root element mapping can be stored.
     */
    public <U> boolean marshallToFile(U pojo, JAXBElement<U> root, File file, Schema schema)
    {
        if (schema == null)
        {
            LOGGER.error("Schema not provided for marshalling... Won't do marshalling!");
            return false;
        }
        try
        {
            Marshaller marshaller = JAXBContext.newInstance(pojo.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // This property name belongs to the JAXB reference implementation. A provider that
            // rejects it throws PropertyException, which the catch turns into false.
            marshaller.setProperty(JAXB_CHARACTER_ESCAPE_HANDLER, CHARACTER_ESCAPE_HANDLER);
            marshaller.setSchema(schema);
            marshaller.marshal(root, file);
            LOGGER.info("marshallToFile successful");
        }
        catch (JAXBException e)
        {
            LOGGER.error("marshallToFile not successful", e);
            return false;
        }

        return true;
    }
}
