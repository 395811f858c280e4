/*
 * Decides whether a node found by find-and-replace may be edited. The node must lie inside the
 * content range given at construction, and it must not be link text, a test-step key cell or a
 * child of the test-steps separator. The three exclusions run only after the range check, and the
 * first one that holds ends the test.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EditableNodeAnalyzerImpl implements EditableNodeAnalyzer {

    @NotNull private final HtmlRange contentRange;

    public EditableNodeAnalyzerImpl(@NotNull HtmlRange contentRange) {
        this.contentRange = contentRange;
    }

    @Override
    public boolean isEditableNode(@NotNull HtmlNode node) {
        // The range is analyzed on each call; nodes outside it, such as those in the wider part
        // range that the finder walks, are never editable.
        final boolean isInContentRange = this.contentRange.analyze().containsNodeHighPerformance(node);

        if (!isInContentRange) {
            return false;
        }

        return !isNotEditableLink(node) && !isTestStepKey(node) && !isTestStepSeparator(node);
    }

    private static boolean isNotEditableLink(@NotNull HtmlNode node) {
        HtmlNode parentNode = node.getParent();
        // A node directly under an a element counts as a link whatever its paragraph holds.
        if (parentNode != null && parentNode.getTag() == HtmlTag.a) {
            return true;
        }
        // Otherwise, when the span that findDescendantInParent finds in the enclosing paragraph
        // has an id with either link prefix, every node of that paragraph is excluded, not only
        // the span's own text.
        parentNode = node.findAncestor(HtmlUtils.PARAGRAPH_SELECTOR);
        if (parentNode != null) {
            final HtmlNode spanNode = HtmlUtils.findDescendantInParent(parentNode.asElement(), HtmlUtils.SPAN_SELECTOR);
            if (spanNode != null) {
                final String id = spanNode.getId();
                if (id.startsWith("cydevia_wiki macro name=workitem;params=")
                || id.startsWith("WIKI_LINK:")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isTestStepKey(@NotNull HtmlNode node) {
        // The header cell found by findAncestor excludes the node at any depth below it when its
        // id carries the test-step key prefix.
        final HtmlNode thNode = node.findAncestor(HtmlUtils.TABLE_TH_SELECTOR);
        if (thNode != null) {
            final String id = thNode.getId();
            if (id.startsWith("testStepKey:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the node lies directly inside the test steps separator element.
     */
    private static boolean isTestStepSeparator(@NotNull HtmlNode node) {
        // Only the direct parent is compared, so nodes nested deeper inside the separator are not
        // excluded by this check.
        final HtmlElement parent = node.getParent();
        if (parent != null && StringUtils.areEqual(parent.getId(), "cydevia_teststeps_separator")) {
            return true;
        }
        return false;
    }
}
