package com.cydevia.alm.install.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading, editing and writing the XML configuration files with the JDK DOM.
 * "Contained" means direct children only; elements are matched by tag name.
 */
public class DOMHelper
{
	private DOMHelper()
	{
		// do not use outside
	}

	// --> documents

	private static DocumentBuilder createBuilder() throws Exception
	{
		// A new factory is made on each call, so these features apply to every parse and new
		// document.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs of the edited files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature has a Xerces name. The JDK's built-in parser accepts it, but another parser
		// may make setFeature throw.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay in the tree as nodes instead of being replaced by their text, so
		// they are written back unchanged.
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Comments and whitespace are kept, so a document written back differs only where it was
	 * edited.
	 */
	public static Document parseDocument(File file) throws Exception
	{
		// The factory is not namespace-aware, so tag names below are compared with their prefix,
		// for example "x:item".
		return createBuilder().parse(file);
	}

	public static Document createDocument() throws Exception
	{
		return createBuilder().newDocument();
	}

	/**
	 * Writes the document as UTF-8 without re-indenting it.
	 */
	public static void writeDocument(Document doc, File file) throws Exception
	{
		// omits standalone="no" from the XML declaration
		doc.setXmlStandalone(true);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	// --> nodes

	/**
	 * Copies a live NodeList into a list, so the nodes can be removed or moved while iterating.
	 */
	public static List<Node> getNodes(NodeList nodeList)
	{
		List<Node> result = new ArrayList<Node>();
		// getLength is read on every pass, so the copy reflects the list as it is while the copy
		// is made.
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			result.add(nodeList.item(i));
		}
		return result;
	}

	public static void removeNodes(Collection<? extends Node> nodes)
	{
		for (Node node : nodes)
		{
			// Every node must still have a parent; a detached node throws NullPointerException.
			node.getParentNode().removeChild(node);
		}
	}

	// --> elements

	/**
	 * Direct child elements with the given tag, in document order. A null parent (an element the
	 * caller did not find) has no children.
	 */
	public static List<Element> getContainedElements(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
		{
			return result;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// getNodeName is the qualified name, so "item" does not match "x:item".
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
			{
				result.add((Element) child);
			}
		}
		return result;
	}

	/**
	 * First direct child element with the given tag, or null.
	 */
	public static Element getContainedElement(Element parent, String name)
	{
		List<Element> elements = getContainedElements(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * Text and CDATA children of the element joined, untrimmed; "" when there are none.
	 */
	public static String getContainedText(Element element)
	{
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * Unlike Element.getAttribute, returns null (not "") when the attribute is absent.
	 */
	public static String getAttributeValue(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * A modifiable copy of the attributes by name, in document order; changing it does not touch
	 * the element.
	 */
	public static Map<String, String> getAttributes(Element element)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			result.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return result;
	}

	/**
	 * Appends a new element with the given tag as the last child of parent.
	 */
	public static Element createChildElement(Element parent, String name)
	{
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static Element createChildElementWithTextValue(Element parent, String name, String value)
	{
		Element child = createChildElement(parent, name);
		child.appendChild(parent.getOwnerDocument().createTextNode(value));
		return child;
	}

	/**
	 * Removes the element but keeps its content: its children move into its place in the parent.
	 */
	public static void skipElement(Element element)
	{
		Node parent = element.getParentNode();
		// The current first child is moved each time until the element is empty. Each child lands
		// just before the element, so the children keep their order.
		while (element.getFirstChild() != null)
		{
			parent.insertBefore(element.getFirstChild(), element);
		}
		parent.removeChild(element);
	}
}
