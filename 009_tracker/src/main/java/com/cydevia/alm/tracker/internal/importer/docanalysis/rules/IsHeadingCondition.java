/*
 * Satisfied when the first paragraph has a heading level of zero or more; the argument and later
 * paragraphs are ignored.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;

import java.util.List;

public class IsHeadingCondition implements IParagraphCondition {

    /**
     * Expects a non-empty list, since the first element is read without a check; a negative
     * heading level marks a non-heading.
     */
    @Override
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        IParagraph firstParagraph = paragraphs.get(0);
        if (firstParagraph.getHeadingLevel() >= 0) {
            return true;
        }
        return false;
    }
}
