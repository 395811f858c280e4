// Stand-in for the host's helpers for Excel 2003 XML (SpreadsheetML) workbooks: formatted cell content and writing the workbook.
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ExcelUtilities {

    private static final String HTML_NS = "http://www.w3.org/TR/REC-html40";
    private static final String XML_MAP_NS = "http://schemas.microsoft.com/office/excel/2003/xml";

    private ExcelUtilities() {
    }

    /**
     * Puts a value with simple HTML formatting (e.g. "&lt;B&gt;Title&lt;/B&gt;") into the cell as
     * ss:Data of type String in the HTML namespace, the way Excel keeps formatted text; a value that
     * is not well-formed markup goes in as plain text.
     */
    public static void setFormatedContent(Element cell, String value, INodeDelegate delegate) {
        Document doc = cell.getOwnerDocument();
        Element data = doc.createElement("ss:Data");
        data.setAttribute("ss:Type", "String");
        cell.appendChild(data);
        try {
            Document fragment = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<Font>" + value + "</Font>")));
            data.setAttribute("xmlns", HTML_NS);
            for (Node child = fragment.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                data.appendChild(doc.importNode(child, true));
            }
        } catch (Exception e) {
            data.appendChild(doc.createTextNode(value));
        }
    }

    /** Writes the workbook in the charset (UTF-8 when none is given), declared in the XML header. */
    public static void writeDocument(Document doc, String charset, OutputStream out, INodeDelegate delegate) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, charset != null ? charset : "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    public static InputStream writeDocument(Document doc, String charset, INodeDelegate delegate) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDocument(doc, charset, out, delegate);
        return new ByteArrayInputStream(out.toByteArray());
    }
    /** Reads a workbook into a DOM document. */
    public static Object readDocument(InputStream in, INodeDelegate delegate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * Removes the workbook's XML map of the name (the x2:Map with that x2:ID and the elements that refer to it by
     * x2:MapID), and the x2:MapInfo when no map is left in it.
     */
    public static void removeXmlMapping(Object doc, String mapName, INodeDelegate delegate) {
        org.w3c.dom.NodeList all = ((Document) doc).getElementsByTagNameNS(XML_MAP_NS, "*");
        java.util.List<Element> mapped = new java.util.ArrayList<Element>();
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            boolean isMap = "Map".equals(element.getLocalName()) && mapName.equals(element.getAttributeNS(XML_MAP_NS, "ID"));
            if (isMap || mapName.equals(element.getAttributeNS(XML_MAP_NS, "MapID"))) {
                mapped.add(element);
            }
        }
        for (Element element : mapped) {
            Node parent = element.getParentNode();
            if (parent != null) {
                parent.removeChild(element);
                if ("MapInfo".equals(parent.getLocalName()) && ((Element) parent).getElementsByTagNameNS(XML_MAP_NS, "Map").getLength() == 0
                        && parent.getParentNode() != null) {
                    parent.getParentNode().removeChild(parent);
                }
            }
        }
    }

    /** As {@link #writeDocument(Document, String, OutputStream, INodeDelegate)} for a document read by readDocument. */
    public static void writeDocument(Object doc, String charset, OutputStream out, INodeDelegate delegate) throws Exception {
        writeDocument((Document) doc, charset, out, delegate);
    }
}
