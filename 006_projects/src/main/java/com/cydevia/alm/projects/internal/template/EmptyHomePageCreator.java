/*
 * Builds a minimal rich-page XML document with an author field set to the given user and a created
 * field set to the current time, and returns it serialized as an in-memory stream. The static
 * create method is the only entry point, and the private constructor keeps the class from being
 * instantiated.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmptyHomePageCreator {
    private static final String ID = "id";
    private static final String FIELD = "field";
    private static final String ROOT = "rich-page";

    private EmptyHomePageCreator() {

    }

    @NotNull
    public static InputStream create(@NotNull String currentUser) throws Exception {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // pattern gives millisecond precision and a numeric zone offset such as +0100.
        SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        Document doc = DOMHelper.createDocument();
        Element rootEl = doc.createElement(ROOT);
        doc.appendChild(rootEl);
        DOMHelper.createChildElementWithTextValue(rootEl, FIELD, currentUser).setAttribute(ID, "author");
        DOMHelper.createChildElementWithTextValue(rootEl, FIELD, timestampDateFormat.format(new Date())).setAttribute(ID, "created");
        return TrackerPrefixUtils.getDocumentAsStream(doc);
    }

}
