/*
 * Decides whether any single cell's text passes a word test handled by ContainsWordsTextCondition.
 * The argument is the word string, and case sensitivity is configured through a setter before use.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules.conditions;

import com.cydevia.alm.tracker.importer.conditions.internal.ContainsWordsTextCondition;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;

import java.util.List;

public class ContainsWordsTableCondition implements IParagraphCondition {

    /**
     * One instance per condition, so the case-sensitivity setting persists across all later
     * isSatisfied calls.
     */
    private ContainsWordsTextCondition containsWordsTextCondition = new ContainsWordsTextCondition();

    public ContainsWordsTableCondition() {
    }

    /**
     * Affects every later isSatisfied call on this object.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        containsWordsTextCondition.setCaseSensitive(caseSensitive);
    }

    @Override
    public boolean isSatisfied(List<IDocumentAnalyzer.IParagraph> cells, Object argument) {
        if (!(argument instanceof String)) {
            throw new InvalidArgumentException(argument);
        }
        // Cells are tested one at a time, so words split across two cells do not match together;
        // an empty list yields false.
        for(IDocumentAnalyzer.IParagraph cell : cells) {
            if(containsWordsTextCondition.isSatisfied(cell.getText(), (String)argument)) {
                return true;
            }
        }
        return false;
    }

}
