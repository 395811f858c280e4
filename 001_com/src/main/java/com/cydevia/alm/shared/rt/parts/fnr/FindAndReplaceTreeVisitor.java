/*
 * Collects visible text nodes during a range tree walk into runs of text and hands each run to a
 * text nodes processor to be searched. Each text node is appended to the current run together with
 * its editability. Span and p elements leave the run open, so text split across them can still
 * match, while any other non-text node ends the run. close must be called after the walk, as the
 * finder's try-with-resources does, to flush the last run.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.html.style.Display;
import com.cydevia.alm.shared.html.style.Visibility;

import org.jetbrains.annotations.NotNull;

public class FindAndReplaceTreeVisitor implements HtmlRangeTreeIterator.Visitor, AutoCloseable {

    @NotNull private final TextNodesProcessor textNodesProcessor;
    @NotNull private final EditableNodeAnalyzer editableNodeAnalyzer;
    /**
     * One instance is reused across runs; processTextNodes clears it after each hand-off.
     */
    @NotNull private TextNodes textNodes = new TextNodes();

    public FindAndReplaceTreeVisitor(
            @NotNull TextNodesProcessor textNodesProcessor,
            @NotNull EditableNodeAnalyzer editableNodeAnalyzer) {

        this.textNodesProcessor = textNodesProcessor;
        this.editableNodeAnalyzer = editableNodeAnalyzer;
    }

    @Override
    public boolean visit(@NotNull HtmlNode node) {

        // only text nodes (otherwise processTextNodes())

        if (node.isText()) {
            final String data = node.asText().getData();
            // Empty data and a lone newline are skipped, so they add no characters to the run and
            // shift no offsets.
            if (!data.isEmpty() && !"\n".equals(data)) {
                textNodes.addTextNode(data, node, editableNodeAnalyzer.isEditableNode(node));
            }
        }
        else if (!node.is().span() && !node.is().p()) {
            processTextNodes();
        }
        return false;
    }

    private void processTextNodes() {
        // An empty run is never passed on to the processor.
        if (!textNodes.getText().isEmpty()) {
            textNodesProcessor.processTextNodes(textNodes);
            textNodes.clear();
        }
    }

    @Override
    public boolean shouldGoDeep(@NotNull HtmlNode node) {
        // Pre elements, and elements whose own style is display none or visibility hidden, are not
        // entered, so their text is never matched.
        if (node.is().pre()) {
            return false;
        }
        if (node.isElement()) {
            if (Display.NONE.equals(node.asElement().getStyle().getDisplay().getState())) {
                return false;
            }
            if (Visibility.HIDDEN.equals(node.asElement().getStyle().getVisibility().getState())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        processTextNodes();
    }
}
