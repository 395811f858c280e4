/*
 * Tests whether the plain-text form of the paragraphs contains the argument string. The paragraphs
 * are merged into rich text by ParagraphsTool, converted to plain text, and checked with the
 * case-sensitive String.contains. A non-String argument, null included, raises
 * InvalidArgumentException.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.core.util.types.Text;

import java.util.List;

/**
 * Contains the given text
 *
 */
public class ContainsTextCondition implements IParagraphCondition {
    
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (! (argument instanceof String)) {
            throw new InvalidArgumentException(argument);
        }
        
        ParagraphsTool paragraphsTool = new ParagraphsTool();
        Text html = paragraphsTool.toRichText(paragraphs);
        return html.convertToPlainText().getContent().contains((String)argument);
    }
}
