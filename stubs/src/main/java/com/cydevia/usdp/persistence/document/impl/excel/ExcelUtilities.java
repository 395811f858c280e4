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
}
