/*
 * Decides whether the combined text of a table or cell list contains a match for a regular
 * expression. The argument must be a compiled Pattern, or InvalidArgumentException is thrown;
 * ParagraphsTool joins the text before matching.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules.conditions;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ParagraphsTool;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContainsTextMatchingRegexTableCondition implements IParagraphCondition {

    public ContainsTextMatchingRegexTableCondition() {
    }

    @Override
    public boolean isSatisfied(List<IDocumentAnalyzer.IParagraph> cellsOrTable, Object argument) {
        if (!(argument instanceof Pattern)) {
            throw new InvalidArgumentException(argument);
        }
        String result = new ParagraphsTool().extractTableOrCellsText(cellsOrTable);
        Pattern regex = (Pattern)argument;
        Matcher matcher = regex.matcher(result);
        // find() succeeds on a match anywhere, so pattern "ab" matches text "xaby"; anchor it with
        // ^ and $ to require the whole text to match.
        return matcher.find();
    }

}
