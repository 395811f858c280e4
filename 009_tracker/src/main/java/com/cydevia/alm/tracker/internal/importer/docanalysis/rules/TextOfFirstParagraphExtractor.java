/*
 * Returns the text of the first paragraph, or null when there are no paragraphs; the argument is
 * ignored. The paragraph's HTML is parsed, and when its body holds exactly one element that is a
 * heading, plain text is returned instead of HTML.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextOfFirstParagraphExtractor implements IValueExtractor {

    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        if (!paragraphs.isEmpty()) {
            IParagraph p = paragraphs.get(0);

            Text text = p.getText();

            Document doc = HTMLHelper.parseHTMLAsDOM(text.getContent());
            Element htmlEl = doc.getDocumentElement();

            Element bodyEl = DOMHelper.getContainedElement(htmlEl, "body");

            List<Element> containedElements = DOMHelper.getContainedElements(bodyEl);

            if (containedElements.size() == 1 && isHeading(containedElements.get(0))) {
                text = Text.plain(HTMLHelper.convertHTMLToPlain(containedElements.get(0)));
            }

            return text;
        }

        return null;
    }

    /**
     * Any two-letter tag of h followed by a digit counts, case-insensitively, so H2 matches while
     * hr and h10 do not.
     */
    private boolean isHeading(Element e) {
        String tag = e.getTagName().toLowerCase();
        if (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1))) {
            return true;
        }
        return false;
    }

}
