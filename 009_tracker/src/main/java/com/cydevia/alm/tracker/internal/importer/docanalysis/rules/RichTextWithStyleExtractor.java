/*
 * Collects HTML for the parts of the paragraphs that carry the style passed as the argument. A
 * paragraph or linked style keeps whole paragraphs whose style matches; a character style keeps,
 * in each paragraph, only the runs that carry it. The pieces are concatenated in paragraph order
 * into one HTML value.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IRun;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties.Style;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.core.util.types.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RichTextWithStyleExtractor implements IValueExtractor {

    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        // Any argument that is not a Style, null included, is rejected before any paragraph is
        // read.
        if (!(argument instanceof Style)) {
            throw new InvalidArgumentException(argument);
        }

        Style style = (Style) argument;
        StringBuilder html = new StringBuilder();

        for (IParagraph p : paragraphs) {
            // A linked style counts as a paragraph style here, so it is matched on paragraphs and
            // never reaches the run branch.
            if (StyleHelper.isParagraphStyle(style)) {
                if (StyleHelper.paragraphHasStyle(p, style)) {
                    Text text = p.getText();
                    if (text != null) {
                        html.append(text.convertToHTML().getContent());
                    }
                }
            } else if (StyleHelper.isRunStyle(style)) {
                List<IRun> includedRuns = Collections.emptyList();
                List<IRun> excludedRuns = Collections.emptyList();

                if (StyleHelper.isRunStyle(style)) {
                    excludedRuns = new ArrayList<IRun>();
                    includedRuns = new ArrayList<IRun>();
                    for (IRun run : p.getRuns()) {
                        if (!StyleHelper.runHasStyle(run, style)) {
                            excludedRuns.add(run);
                        } else {
                            includedRuns.add(run);
                        }
                    }
                }

                if (!includedRuns.isEmpty()) {
                    Text text;
                    // When some runs lack the style, they are dropped from the paragraph's text;
                    // when all carry it, the full text is used. A paragraph with no matching run
                    // adds nothing.
                    if (!excludedRuns.isEmpty()) {
                        text = p.getTextWithoutRuns(excludedRuns);
                    } else {
                        text = p.getText();
                    }
                    if (text != null) {
                        html.append(text.convertToHTML().getContent());
                    }
                }
            }
        }

        return Text.html(html.toString());
    }

}
