// Stand-in for the host's DOM helpers, handing on to the JDK's XML parser and transformer.
package com.cydevia.core.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.NamedNodeMap;

public final class DOMHelper {

    private DOMHelper() {
    }

    /** encoding may be null: then the document's own declaration decides. */
    public static Document parseDocument(InputStream in, String encoding) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        InputSource source = new InputSource(in);
        if (encoding != null) {
            source.setEncoding(encoding);
        }
        return f.newDocumentBuilder().parse(source);
    }

    public static Document createDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public static void writeDocument(Document doc, OutputStream out) throws IOException, TransformerException {
        writeDocument(doc, out, true);
    }

    /** indent: whether to indent the elements. */
    public static void writeDocument(Document doc, OutputStream out, boolean indent) throws IOException, TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    /** The direct child elements of the parent with the name. */
    public static List<Element> getContainedElements(Node parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The first direct child element with the name, or null. */
    public static Element getContainedElement(Element parent, String name) {
        List<Element> list = getContainedElements(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String getContainedText(Element el) {
        return el.getTextContent();
    }

    /** Null where the attribute is missing. */
    public static String getAttributeValue(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    public static String getAttributeValue(Element el, String name, String defaultValue) {
        return el.hasAttribute(name) ? el.getAttribute(name) : defaultValue;
    }

    /** The first element below root (root included) whose attribute has the value, or null. */
    public static Element getElementByAttributeValue(Element root, String attribute, String value) {
        if (value.equals(getAttributeValue(root, attribute))) {
            return root;
        }
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (value.equals(getAttributeValue(e, attribute))) {
                return e;
            }
        }
        return null;
    }

    public static Element createChildElementWithTextValue(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }

    public static Element createChildElement(Element parent, String name) {
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }

    public static Document parseDocument(java.io.Reader reader) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, java.io.IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(reader));
    }

    /** All direct child elements of the parent. */
    public static List<Element> getContainedElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The document element if it has the name, or null. */
    public static Element getContainedElement(Document doc, String name) {
        Element root = doc.getDocumentElement();
        return root != null && name.equals(root.getTagName()) ? root : null;
    }

    /** Writes the node as XML text in the encoding (which the declaration names). */
    public static void writeNode(Node node, Writer writer, String encoding) throws IOException, TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
        t.transform(new DOMSource(node), new StreamResult(writer));
    }

    /** The root element of the XML text. */
    public static Element parseElement(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The text of the parent's first child element with the name, or the default when there is none. */
    public static String getElementValue(Element parent, String name, String defaultValue) {
        Element child = getContainedElement(parent, name);
        return child != null ? child.getTextContent() : defaultValue;
    }

    /** The parent's first child element with the name, created (appended) when there is none. */
    public static Element getOrCreateChildElement(Element parent, String name) {
        Element child = getContainedElement(parent, name);
        return child != null ? child : createChildElement(parent, name);
    }

    /** The element's name without namespace prefix. */
    public static String getTagName(Element el) {
        return el.getLocalName() != null ? el.getLocalName() : el.getTagName();
    }

    public static Document parseDocument(java.io.File file) throws ParserConfigurationException, SAXException, IOException {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return parseDocument(in, null);
        }
    }

    public static void writeDocument(Document doc, java.io.File file) throws IOException, TransformerException {
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            writeDocument(doc, out);
        }
    }

    /** The element as XML text (without declaration). */
    public static String writeElement(Element el) throws IOException, TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        java.io.StringWriter out = new java.io.StringWriter();
        t.transform(new DOMSource(el), new StreamResult(out));
        return out.toString();
    }

    /** As writeNode to a Writer; a PrintWriter reports no IOException. */
    public static void writeNode(Node node, PrintWriter writer, String encoding) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
        t.transform(new DOMSource(node), new StreamResult(writer));
    }

    /** The nodes of the list, in a list that stays as it is when the document changes. */
    public static List<Node> getNodes(NodeList nodes) {
        List<Node> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }

    /** The elements of the list (other nodes left out). */
    public static List<Element> getElements(NodeList nodes) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** Removes the nodes from their parents. */
    public static void removeNodes(NodeList nodes) {
        removeNodes(getNodes(nodes));
    }

    public static void removeNodes(Collection<? extends Node> nodes) {
        for (Node node : new ArrayList<Node>(nodes)) {
            if (node.getParentNode() != null) {
                node.getParentNode().removeChild(node);
            }
        }
    }

    /** The next element after the element among its siblings, or null. */
    public static Element getNextSiblingElement(Element element) {
        for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The attributes of the element by name, in document order. */
    public static Map<String, String> getAttributes(Element element) {
        Map<String, String> result = new LinkedHashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            result.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return result;
    }

    /** The document written as UTF-8 XML. */
    public static InputStream toInputStream(Document document) throws IOException, TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDocument(document, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Parses the XML text. */
    public static Document parseDocument(String xml) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, java.io.IOException {
        return parseDocument(new java.io.StringReader(xml));
    }

    public static String getContainedText(Node node) {
        return node.getTextContent();
    }

    /** Writes the node as XML bytes in the encoding (which the declaration names). */
    public static void writeNode(Node node, OutputStream out, String encoding) throws IOException, TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
        t.transform(new DOMSource(node), new StreamResult(out));
    }

    /** All direct child elements of the node (a document, an element, …). */
    public static List<Element> getContainedElements(Node parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** As getElementByAttributeValue below the document element. */
    public static Element getElementByAttributeValue(Document doc, String attribute, String value) {
        return doc.getDocumentElement() != null ? getElementByAttributeValue(doc.getDocumentElement(), attribute, value) : null;
    }

    /** Iterates over the child elements of a node, in document order. */
    public static class ElementIterator implements java.util.Iterator<Element> {

        private Node next;

        public ElementIterator(Node parent) {
            next = skip(parent.getFirstChild());
        }

        private static Node skip(Node node) {
            while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            return node;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Element next() {
            if (next == null) {
                throw new java.util.NoSuchElementException();
            }
            Element result = (Element) next;
            next = skip(next.getNextSibling());
            return result;
        }
    }

    /** The attribute's value without leading and trailing white space (null where the element has no such attribute). */
    public static String getTrimmedAttributeValue(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name).trim() : null;
    }

    /** The prefix that some element of the document binds to the namespace URI; null when none does (or only as default namespace). */
    public static String findPrefixForNamespace(Document doc, String namespaceUri) {
        NodeList elements = doc.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap attributes = elements.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                if (attribute.getNodeName().startsWith("xmlns:") && namespaceUri.equals(attribute.getNodeValue())) {
                    return attribute.getNodeName().substring("xmlns:".length());
                }
            }
        }
        return null;
    }
}
