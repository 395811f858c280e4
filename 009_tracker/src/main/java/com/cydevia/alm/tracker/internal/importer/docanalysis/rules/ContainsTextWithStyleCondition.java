/*
 * Tests whether any paragraph carries the given style, either as its own paragraph style or on one
 * of its runs. The argument must already be a resolved Style object, as AnalyzerConditionParser
 * produces for STYLE arguments; anything else, null included, raises InvalidArgumentException.
 * Matching compares style ids only.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IRun;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties.Style;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;

import java.util.List;

/**
 * Contains text with the given style
 *
 */
public class ContainsTextWithStyleCondition implements IParagraphCondition {
    
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (! (argument instanceof Style)) {
            throw new InvalidArgumentException(argument);
        }
        Style style = (Style)argument;

        // Stops at the first matching paragraph, and an empty list yields false.
        for (IParagraph paragraph : paragraphs) {
            if (containsTextWithStyle(paragraph, style)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTextWithStyle(IParagraph paragraph, Style style) {
        // The style id must be non-null, because equals is called on it against the paragraph and
        // run ids.
        String styleId = style.getId();
        // Checks the paragraph style first, then each run's style; a run with a null style id
        // does not match.
        if (styleId.equals(paragraph.getStyleId())) {
            return true;
        }
        for (IRun run : paragraph.getRuns()) {
            if (styleId.equals(run.getStyleId())) {
                return true;
            }
        }
        return false;
    }
}
