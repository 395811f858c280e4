/*
 * Turns the matched paragraphs into one HTML value through ParagraphsTool.toRichText, ignoring the
 * argument and making a new tool per call.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;

import java.util.List;

public class RichTextExtractor implements IValueExtractor {

    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        return new ParagraphsTool().toRichText(paragraphs);
    }

}
