/*
 * Answers read-only questions about a perspectives XML; hasRepository asks whether a perspective
 * named repository is listed, parsing the opened file through getDoc.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PerspectivesEditor extends AbstractXMLEditor {

    private static final String PERSPECTIVES = "perspectives";
    private static final String PERSPECTIVE = "perspective";
    private static final String PERSPECTIVE_REPOSITORY = "repository";

    public PerspectivesEditor() {
        super(PERSPECTIVES);
    }

    public boolean hasRepository() throws Exception {
        return hasPerspective(PERSPECTIVE_REPOSITORY);
    }

    private boolean hasPerspective(String perspective) throws Exception {
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> perspectiveEls = DOMHelper.getContainedElements(rootEl,
                PERSPECTIVE);
        Iterator iterator = perspectiveEls.iterator();
        while (iterator.hasNext()) {
            Element perspectiveEl = (Element) iterator.next();
            // The id is the element's text with surrounding whitespace trimmed, so text padded
            // with spaces around repository still matches, and the search never marks the editor
            // dirty.
            String id = DOMHelper.getContainedText(perspectiveEl).trim();
            if (perspective.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
