/*
 * Satisfied when the paragraphs, converted to plain text by ParagraphsTool, give an empty string;
 * the argument is ignored.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;

import java.util.List;

/**
 * Checks if the paragraphs contain no text.
 */
public class IsEmptyCondition implements IParagraphCondition {

    @Override
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        ParagraphsTool paragraphsTool = new ParagraphsTool();
        String plainTextStr = paragraphsTool.toPlainText(paragraphs);
        return plainTextStr.isEmpty();
    }
}
