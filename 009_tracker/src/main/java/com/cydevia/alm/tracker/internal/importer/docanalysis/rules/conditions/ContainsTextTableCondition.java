/*
 * Decides whether the combined text of a table or cell list contains a given string. Any argument
 * that is not a String raises InvalidArgumentException.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules.conditions;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ParagraphsTool;

import java.util.List;

public class ContainsTextTableCondition implements IParagraphCondition {

    public ContainsTextTableCondition() {
    }

    @Override
    public boolean isSatisfied(List<IDocumentAnalyzer.IParagraph> paragraphs, Object argument) {
        if (!(argument instanceof String)) {
            throw new InvalidArgumentException(argument);
        }
        String result = new ParagraphsTool().extractTableOrCellsText(paragraphs);
        // String.contains is a case-sensitive test on the text joined by ParagraphsTool, so "Req"
        // does not match "req".
        return result.contains((String)argument);
    }

}
