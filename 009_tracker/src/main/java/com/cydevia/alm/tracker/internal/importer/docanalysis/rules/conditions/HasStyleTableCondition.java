/*
 * Decides whether any paragraph in a table or cell list carries a given style. The argument must
 * be an IDocumentProperties.Style, otherwise InvalidArgumentException is thrown.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules.conditions;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;

import java.util.List;

public class HasStyleTableCondition implements IParagraphCondition {

    public HasStyleTableCondition() {
    }

    @Override
    public boolean isSatisfied(List<IDocumentAnalyzer.IParagraph> paragraphs, Object argument) {
        if (!(argument instanceof IDocumentProperties.Style)) {
            throw new InvalidArgumentException(argument);
        }
        IDocumentProperties.Style style = (IDocumentProperties.Style)argument;
        // Stops at the first paragraph that contains the style; an empty list returns false.
        for(IDocumentAnalyzer.IParagraph paragraph : paragraphs) {
            if(paragraph.containsStyle(style)) {
                return true;
            }
        }
        return false;
    }

}
