// Stand-in for the host OOXML library's record of how a Word document's top level elements map to the HTML they came from.
// The record is kept in custom document properties "cydevia.div.<divId>" = "<tag>|<htmlId>".
package com.cydevia.ooxml.wml;

import java.math.BigInteger;
import java.util.UUID;

public class RoundTripDataManager {

    private static final String PROPERTY_PREFIX = "cydevia.div.";

    /** A top level HTML element: its tag name and its id. */
    public static class TopLevelElement {

        private final String tag;
        private final String htmlId;

        public TopLevelElement(String tag, String htmlId) {
            this.tag = tag;
            this.htmlId = htmlId;
        }

        public String getTag() {
            return tag;
        }

        public String getHtmlId() {
            return htmlId;
        }
    }

    private final WmlDocument document;

    RoundTripDataManager(WmlDocument document) {
        this.document = document;
    }

    /** True when the document holds no round-trip record (it was not written by the Word export). */
    public boolean isCreated() {
        try {
            org.docx4j.openpackaging.parts.DocPropsCustomPart part = document.getPackage().getDocPropsCustomPart();
            if (part != null) {
                for (org.docx4j.docProps.custom.Properties.Property p : part.getContents().getProperty()) {
                    if (p.getName() != null && p.getName().startsWith(PROPERTY_PREFIX)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the document properties: " + e.getMessage(), e);
        }
    }

    /** A new id, unique across documents. */
    public String createHtmlId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void setTopLevelElement(BigInteger divId, TopLevelElement element) {
        document.setCustomDocumentProperty(PROPERTY_PREFIX + divId, element.getTag() + "|" + element.getHtmlId());
    }

    /** Null when the document records nothing for the div id. */
    public TopLevelElement getTopLevelElement(BigInteger divId) {
        String value = divId != null ? document.getCustomDocumentProperty(PROPERTY_PREFIX + divId) : null;
        if (value == null) {
            return null;
        }
        int i = value.indexOf('|');
        return i < 0 ? new TopLevelElement(value, null) : new TopLevelElement(value.substring(0, i), value.substring(i + 1));
    }
}
