/*
 * Satisfied when the first paragraph is numbered (numbering level zero or more) but is not a
 * heading, so numbered headings do not count as list items; the argument is ignored.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;

import java.util.List;

public class IsListItemCondition implements IParagraphCondition {

    /**
     * Reads the first element directly, so the list must not be empty.
     */
    @Override
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        IParagraph firstParagraph = paragraphs.get(0);
        if (firstParagraph.getNumberingLevel() >= 0
                && firstParagraph.getHeadingLevel() < 0) {
            return true;
        }
        return false;
    }
}
