/*
 * Returns rich text for all paragraphs after the first, merged by ParagraphsTool.toRichText, or
 * null when there are fewer than two; the argument is ignored.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;

import java.util.List;

public class RichTextWithoutFirstParagraphExtractor implements IValueExtractor {
    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        int paragraphCount = paragraphs.size();
        if (paragraphCount > 1) {
            return new ParagraphsTool().toRichText(paragraphs.subList(1, paragraphCount));
        }
        return null;
    }
}
