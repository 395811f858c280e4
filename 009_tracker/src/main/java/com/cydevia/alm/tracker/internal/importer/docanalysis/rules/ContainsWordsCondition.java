/*
 * Tests the paragraphs for given words by turning them into rich text with ParagraphsTool. That
 * text and the argument string are then passed to a ContainsWordsTextCondition, which does the
 * actual matching. A non-String argument raises InvalidArgumentException.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.conditions.internal.ContainsWordsTextCondition;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.core.util.types.Text;

import java.util.List;

/**
 * Contains the given words
 *
 */
public class ContainsWordsCondition implements IParagraphCondition {
    
    /**
     * There is one delegate per instance, so the case sensitivity set through setCaseSensitive
     * stays in force for every later isSatisfied call on this object.
     */
    private ContainsWordsTextCondition containsWordsTextCondition = new ContainsWordsTextCondition();

    public void setCaseSensitive(boolean caseSensitive) {
        containsWordsTextCondition.setCaseSensitive(caseSensitive);
    }
    
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (! (argument instanceof String)) {
            throw new InvalidArgumentException(argument);
        }
        
        ParagraphsTool paragraphsTool = new ParagraphsTool();
        Text html = paragraphsTool.toRichText(paragraphs);
        return containsWordsTextCondition.isSatisfied(html, (String)argument);
    }
}
