/*
 * Satisfied only when the list is non-empty and its first paragraph is a table; the argument is
 * ignored.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;

import java.util.List;

/**
 * Checks if the first paragraph is a table.
 */
public class IsTableCondition implements IParagraphCondition {

    /**
     * An empty list yields false rather than failing.
     */
    @Override
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (!paragraphs.isEmpty() && paragraphs.get(0).isTable()) {
            return true;
        }
        return false;
    }
}
