/*
 * Holds two flags read from an XML document: whether work records require a type and whether they
 * require a comment. It can be built from a parsed Document or from a stream, which is read as
 * UTF-8 and always closed. The no-argument constructor leaves both flags false.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WorkRecordsConfig {

    public static final String ELM_TYPE = "type-required";
    public static final String ELM_COMMENT = "comment-required";

    private boolean typeRequired;
    private boolean commentRequired;

    public WorkRecordsConfig() {
        typeRequired = false;
        commentRequired = false;
    }

    public WorkRecordsConfig(Document dom) {
        parseDocument(dom);
    }

    public WorkRecordsConfig(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("In can't be null");
        }
        try {
            // Any parse failure is rethrown unchecked; the stream is closed in every case, and
            // errors on close are ignored.
            parseDocument(DOMHelper.parseDocument(in, "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException("Unable to process.", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                //ignoring
            }
        }
    }


    private void parseDocument(Document dom) {
        NodeList elmsType = dom.getElementsByTagName(ELM_TYPE);
        // Only the first element of each name anywhere in the document counts. Empty or missing
        // text leaves the flag false. Boolean.valueOf gives true only for "true" in any letter
        // case, so for example "yes" yields false.
        if (elmsType.getLength() > 0) {
            String typeText = DOMHelper.getContainedText(elmsType.item(0));
            if (null != typeText && typeText.length() > 0) {
                typeRequired = Boolean.valueOf(typeText);

            }
        }
        NodeList elmsComment = dom.getElementsByTagName(ELM_COMMENT);
        if (elmsComment.getLength() > 0) {
            String commentText = DOMHelper.getContainedText(elmsComment.item(0));
            if (null != commentText && commentText.length() > 0) {
                commentRequired = Boolean.valueOf(commentText);

            }
        }
    }

    public boolean isTypeRequired() {
        return typeRequired;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

}
