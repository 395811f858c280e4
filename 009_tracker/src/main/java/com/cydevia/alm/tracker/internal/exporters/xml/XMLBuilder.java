/*
 * Wraps a SAX ContentHandler to write elements in the export namespace. The constructor starts the
 * document and declares that namespace as the default; nested startElement/endElement pairs
 * follow, and end closes the mapping and the document. Attributes added before a startElement
 * belong to that element.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLBuilder {
	private static final Logger LOG = Logger.getLogger(XMLBuilder.class);

	private static final String CYDEVIA_NS = "http://cydevia.com/xml-export";
	public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

	private ContentHandler contentHandler;
	/**
	 * Names of open elements, so endElement needs no argument and error messages show the nesting
	 * path; calling endElement with nothing open throws EmptyStackException.
	 */
	private Stack<String> elementStack = new Stack<String>();
	private AttributesImpl currentAttributes = new AttributesImpl();

	public XMLBuilder(ContentHandler contentHandler) throws SAXException {
		this.contentHandler = contentHandler;
		this.contentHandler.startDocument();
		this.contentHandler.startPrefixMapping("", CYDEVIA_NS);
	}

	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	public void addAttribute(String name, String value) {
		currentAttributes.addAttribute(null, name, name, "CDATA", value);

	}

	public void startElement(String name) throws SAXException {
		elementStack.push(name);
		try {
			contentHandler.startElement(CYDEVIA_NS, name, name, currentAttributes);
		} catch (Exception e) {
			LOG.error(e);
			throw new SAXException("Error starting element " + name + ". Context: " + elementStack + e.toString());
		}
		// A fresh set is started for the next element, so attributes never carry over between
		// elements.
		currentAttributes = new AttributesImpl();
	}

	public void endElement() throws SAXException {
		String name = elementStack.pop();
		try {
			contentHandler.endElement(CYDEVIA_NS, name, name);
		} catch (Exception e) {
			LOG.error(e);
			throw new SAXException("Error ending element " + name + ". Context: " + elementStack + e.toString());
		}
	}

	public void writeChracters(String characters) throws SAXException {
		try {
			contentHandler.characters(characters.toCharArray(), 0, characters.length());
		} catch (Exception e) {
			LOG.error(e);
			throw new SAXException("Error writing characters. Context: " + elementStack + e.toString());
		}
	}

	public void end() throws SAXException {
		contentHandler.endPrefixMapping("");
		contentHandler.endDocument();
	}

	public void startXhtml() throws SAXException {
		// Only declares the prefix mapping; startElement still uses the export namespace URI.
		contentHandler.startPrefixMapping("", XHTML_NS);
	}

	public void endXhtml() throws SAXException {
		contentHandler.endPrefixMapping("");
	}
}
