/*
 * Builds HTML from the paragraphs with the style passed as the argument left out. Paragraphs whose
 * own style matches are skipped whole; in the rest, runs with a matching character or linked style
 * are removed. What remains is concatenated as HTML in paragraph order.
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

public class RichTextWithoutStyleExtractor implements IValueExtractor {

    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        // An argument that is not a Style, null included, fails before any output is built.
        if (!(argument instanceof Style)) {
            throw new InvalidArgumentException(argument);
        }

        Style style = (Style) argument;
        StringBuilder html = new StringBuilder();

        for (IParagraph p : paragraphs) {
            // paragraphHasStyle is false for a pure character style, so then every paragraph gets
            // here and only runs are filtered.
            if (!StyleHelper.paragraphHasStyle(p, style)) {
                Text text;

                List<IRun> excludedRuns = Collections.emptyList();

                if (StyleHelper.isRunStyle(style)) {
                    excludedRuns = new ArrayList<IRun>();

                    for (IRun run : p.getRuns()) {
                        if (StyleHelper.runHasStyle(run, style)) {
                            excludedRuns.add(run);
                        }
                    }
                }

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

        return Text.html(html.toString());
    }

}
