/*
 * Round-trips a small schema-bound type through UnMarshalJAXB: it builds a Schema from an XSD
 * stream, marshals to a string or a file, and unmarshals with and without validation. The second
 * test pins down how each method fails: unmarshal throws, marshallToString, getSchema and
 * unmarshall return null, and both marshallToFile overloads return false. Each unmarshal call is
 * given a new empty Item, and the assertions read what the call returns.
 */
package com.valsato.bosch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnMarshalJAXBTest {

    /**
     * The schema requires an item element with exactly one text child and a required id attribute,
     * so an Item without an id fails validation.
     */
    private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"item\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"text\" type=\"xs:string\"/></xs:sequence>"
            + "<xs:attribute name=\"id\" type=\"xs:string\" use=\"required\"/>"
            + "</xs:complexType></xs:element></xs:schema>";

    /**
     * With FIELD access, the id field maps to an attribute and the unannotated text field to a
     * child element named text. JAXB needs the nested class public and static with a no-argument
     * constructor to create instances.
     */
    @XmlRootElement(name = "item")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {
        @XmlAttribute
        String id;
        String text;
    }

    private final UnMarshalJAXB jaxb = new UnMarshalJAXB();

    private static Item item(String id, String text) {
        Item item = new Item();
        item.id = id;
        item.text = text;
        return item;
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void marshalsAndUnmarshalsWithTheSchema(@TempDir Path dir) throws Exception {
        Schema schema = jaxb.getSchema(stream(XSD));
        assertNotNull(schema);

        String xml = jaxb.marshallToString(item("1", "hello"), schema);
        assertTrue(xml.contains("<text>hello</text>"));
        // The same XML is read back twice, once validated against the schema and once without it.
        assertEquals("hello", jaxb.unmarshal(new Item(), stream(xml), schema).text);
        assertEquals("1", jaxb.unmarshalWithoutValidation(new Item(), stream(xml)).id);

        File plain = dir.resolve("plain.xml").toFile();
        assertTrue(jaxb.marshallToFile(item("2", "file"), plain, schema));
        assertEquals("file", jaxb.unmarshall(new Item(), plain, schema).text);

        File escaped = dir.resolve("escaped.xml").toFile();
        Item special = item("a\"b", "x & y < z > ü");
        // This overload takes an explicit JAXBElement with the root name item, which marshals Item
        // the same way the annotation does.
        JAXBElement<Item> root = new JAXBElement<>(new QName("item"), Item.class, special);
        assertTrue(jaxb.marshallToFile(special, root, escaped, schema));
        String written = Files.readString(escaped.toPath());
        // The expected text keeps ü as a literal character while &, < and > become entities.
        // Files.readString decodes UTF-8 and throws on malformed input, so the file must be
        // written in UTF-8.
        assertTrue(written.contains("<text>x &amp; y &lt; z &gt; ü</text>"), written);
        assertTrue(written.contains("id=\"a&quot;b\""), written);
        Item read = jaxb.unmarshall(new Item(), escaped, schema);
        assertEquals("x & y < z > ü", read.text);
        assertEquals("a\"b", read.id);
    }

    @Test
    void refusesInvalidDocumentsAndMissingSchemas(@TempDir Path dir) {
        Schema schema = jaxb.getSchema(stream(XSD));
        // This document lacks the required id and the text element and has an unknown child, so
        // validation fails.
        assertThrows(JAXBException.class, () -> jaxb.unmarshal(new Item(), stream("<item><other/></item>"), schema));
        // A null id breaks the required attribute, and marshallToString reports that as null
        // rather than throwing.
        assertNull(jaxb.marshallToString(item(null, "no id"), schema));
        assertNull(jaxb.getSchema(stream("not a schema")));

        File file = dir.resolve("none.xml").toFile();
        // A null schema makes both marshallToFile overloads return false, and the file is never
        // created, so unmarshall has nothing to read and returns null.
        assertFalse(jaxb.marshallToFile(item("1", "t"), file, null));
        assertFalse(jaxb.marshallToFile(item("1", "t"), new JAXBElement<>(new QName("item"), Item.class, item("1", "t")), file, null));
        assertNull(jaxb.unmarshall(new Item(), file, null));
    }
}
