/*
 * Decides whether a style applies to a paragraph or to its runs. A style counts as a paragraph
 * style when its type is PARAGRAPH or LINKED, and as a run style when it is CHARACTER or LINKED,
 * so a linked style is tested both ways. For runs, a linked style is matched through its linked
 * character style id.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IRun;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties.Style;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties.Style.StyleType;

public class StyleHelper {

    private StyleHelper() {
    }

    /**
     * True when the paragraph itself has the style or, for run styles, at least one of its runs
     * does.
     */
    public static boolean hasStyle(IParagraph p, Style style) {
        if (paragraphHasStyle(p, style)) {
            return true;
        }

        if (hasRunThatHasStyle(p, style)) {
            return true;
        }

        return false;
    }

    public static boolean paragraphHasStyle(IParagraph p, Style style) {
        if (isParagraphStyle(style)) {
            // An unstyled paragraph, whose style id is null, matches only a style marked default.
            if (style.getId().equals(p.getStyleId()) || (p.getStyleId() == null && style.isDefault())) {
                return true;
            }
        }
        return false;
    }

    public static boolean runHasStyle(IRun r, Style style) {
        if (isRunStyle(style)) {
            String styleId;

            // Runs carry character style ids, so a linked style is compared through its linked
            // character id instead of its own id.
            if (style.getType() == StyleType.LINKED) {
                styleId = style.getLinkedCharacterStyleId();
            } else {
                styleId = style.getId();
            }

            if (styleId.equals(r.getStyleId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first run whose style id matches; false for a pure paragraph style or a
     * paragraph without runs.
     */
    public static boolean hasRunThatHasStyle(IParagraph p, Style style) {
        if (isRunStyle(style)) {
            String styleId;

            if (style.getType() == StyleType.LINKED) {
                styleId = style.getLinkedCharacterStyleId();
            } else {
                styleId = style.getId();
            }

            for (IRun run : p.getRuns()) {
                if (styleId.equals(run.getStyleId())) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    public static boolean isParagraphStyle(Style style) {
        if (style.getType() == StyleType.PARAGRAPH || style.getType() == StyleType.LINKED) {
            return true;
        }
        return false;
    }

    public static boolean isRunStyle(Style style) {
        if (style.getType() == StyleType.CHARACTER || style.getType() == StyleType.LINKED) {
            return true;
        }
        return false;
    }

}
