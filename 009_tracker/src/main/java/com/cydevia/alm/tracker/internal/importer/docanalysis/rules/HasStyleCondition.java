/*
 * Satisfied when at least one paragraph in the list has the style passed as the argument, as
 * judged by StyleHelper; an empty list is never satisfied.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;

import java.util.List;

/**
 * Check if at least one paragraph has some style.
 */
public class HasStyleCondition implements IParagraphCondition {

    /**
     * Any argument that is not a document Style, including null, raises InvalidArgumentException
     * before the paragraphs are checked.
     */
    @Override
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (!(argument instanceof IDocumentProperties.Style)) {
            throw new InvalidArgumentException(argument);
        }
        IDocumentProperties.Style style = (IDocumentProperties.Style) argument;
        for (IParagraph paragraph : paragraphs) {
            if (StyleHelper.hasStyle(paragraph, style)) {
                return true;
            }
        }
        return false;
    }
}
