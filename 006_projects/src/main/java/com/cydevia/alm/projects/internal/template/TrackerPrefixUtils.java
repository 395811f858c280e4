/*
 * Shared helpers for the replacers. Two overloads rewrite a leading old dashed prefix to the new
 * one, one on an element's text content and one on a plain string, and a serializer turns a DOM
 * back into an in-memory stream.
 */
package com.cydevia.alm.projects.internal.template;

import com.cydevia.alm.projects.internal.template.TemplatePrefixProcessor.TrackerPrefix;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerPrefixUtils {
    public static void replacePrefix(Element item, TrackerPrefix trackerPrefix) {
        if (item != null && item.getTextContent() != null) {
            // Only a leading match counts, so text OLD-5 becomes NEW-5 while X-OLD-5 is left
            // untouched.
            if (item.getTextContent().startsWith(trackerPrefix.prefixToReplaceWithDash)) {
                item.setTextContent(item.getTextContent().replaceFirst(trackerPrefix.prefixToReplaceWithDash, trackerPrefix.prefixWithDash));
            }
        }
    }

    public static String replacePrefix(String id, TrackerPrefix trackerPrefix) {
        // A null ID comes back as null, and any ID without the leading prefix is returned as it
        // is.
        if (id != null && id.startsWith(trackerPrefix.prefixToReplaceWithDash)) {
            return id.replaceFirst(trackerPrefix.prefixToReplaceWithDash, trackerPrefix.prefixWithDash);
        } else {
            return id;
        }
    }

    public static InputStream getDocumentAsStream(Document document) throws Exception {
        // The whole serialized document is buffered in memory before the new stream is returned.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DOMHelper.writeDocument(document, output, true);
        byte[] byteArray = output.toByteArray();
        return new ByteArrayInputStream(byteArray);
    }

}
