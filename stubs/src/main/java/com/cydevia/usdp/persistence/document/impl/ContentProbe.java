// Stand-in for the host's recognition of document formats by their content: the root element of XML content, the entries of zipped (Office Open XML) content.
package com.cydevia.usdp.persistence.document.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public final class ContentProbe {

    private ContentProbe() {
    }

    /** The namespace URI ("" for none) and local name of the root element, as {ns}name; null where the content is no XML. */
    public static String getRootElement(InputStream content) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(content);
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        String ns = reader.getNamespaceURI();
                        return "{" + (ns == null ? "" : ns) + "}" + reader.getLocalName();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // not XML
        }
        return null;
    }

    /** Whether the content is a zip archive holding the entry. */
    public static boolean hasZipEntry(InputStream content, String entryName) {
        try {
            ZipInputStream zip = new ZipInputStream(content);
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (entryName.equals(e.getName())) {
                    return true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // not a zip archive
        }
        return false;
    }
}
