/*
 * Builds or edits the XML of a wiki page as a DOM document whose root element is "wiki-page". A
 * page is read from a string or a stream, or a new empty root is created, and then the setters
 * change single child elements in place. Each setter reuses the existing child or appends a new
 * one, so calling it again overwrites the value instead of adding a duplicate. The result is read
 * back as the DOM or as a UTF-8 string.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.usdp.persistence.document.impl.XWikiSerializator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Facilitates wiki page updating
 */
public class WikiPageUpdater {

    /**
     * Value written into the "type" element by setActive.
     */
    @NotNull
    private static final String TYPE_ACTIVE = "active";

    /**
     * The document being edited; every element that a setter adds is created in it or appended
     * under root.
     */
    @NotNull
    private Document doc;
    @NotNull
    private Element root;

    /**
     * Initializes the updater
     */
    public WikiPageUpdater(@NotNull String xmlContent) throws Exception {
        this(DOMHelper.parseDocument(xmlContent));
    }

    /**
     * Initializes the updater
     */
    public WikiPageUpdater(@NotNull InputStream is) throws Exception {
        this(DOMHelper.parseDocument(is, null));
    }

    /**
     * Initializes the updater
     */
    private WikiPageUpdater(@NotNull Document doc) throws Exception {
        this.doc = doc;
        this.root = DOMHelper.getContainedElement(doc, "wiki-page");
    }

    /**
     * Initializes an updater with a new, empty page
     */
    public WikiPageUpdater() throws Exception {
        doc = DOMHelper.createDocument();
        root = doc.createElement("wiki-page");
        doc.appendChild(root);
    }

    public void setCreateDate(@NotNull Date date) {
        Element createdElement = DOMHelper.getContainedElement(root, "created");
        // The date is stored as text formatted with XWikiSerializator's shared formatter, the same
        // format that the serializer reads.
        String dateCreated = XWikiSerializator.formater.format(date);
        if (createdElement == null) {
            DOMHelper.createChildElementWithTextValue(root, "created", dateCreated);
        } else {
            createdElement.setTextContent(dateCreated);
        }
    }

    public void setAuthor(@NotNull String authorId) {
        Element authorElement = DOMHelper.getContainedElement(root, "author");
        if (authorElement == null) {
            DOMHelper.createChildElementWithTextValue(root, "author", authorId);
        } else {
            authorElement.setTextContent(authorId);
        }
    }

    public void setActive() {
        setType(TYPE_ACTIVE);
    }

    /**
     * Private so that callers can only set the "active" type through setActive.
     */
    private void setType(@NotNull String type) {
        Element typeElement = DOMHelper.getContainedElement(root, "type");
        if (typeElement == null) {
            DOMHelper.createChildElementWithTextValue(root, "type", type);
        } else {
            typeElement.setTextContent(type);
        }
    }

    public void setContent(@NotNull String content) {
        // An existing content element is emptied instead of replaced, so its position among the
        // root's children stays the same.
        Element contentElement = DOMHelper.getContainedElement(root, "content");
        if (contentElement != null) {
            DOMHelper.removeNodes(contentElement.getChildNodes());
        } else {
            contentElement = DOMHelper.createChildElement(root, "content");
        }
        // The content goes into a CDATA section, so markup in the page text is kept as literal
        // text rather than parsed as XML.
        CDATASection elementCDATASection = doc.createCDATASection(content);
        contentElement.appendChild(elementCDATASection);
    }

    @NotNull
    public Document getDocument() {
        return doc;
    }

    @NotNull
    public String getXmlContent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMHelper.writeDocument(doc, out);
        return out.toString("UTF-8");
    }

}
