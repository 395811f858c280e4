/*
 * Finds each occurrence of the search text in one run of text nodes and reports it to a collector
 * as an HTML range. The run's joined string is normalized and searched with indexOf. Each match's
 * start and end offsets are then mapped back to the nodes holding them, so a match may span
 * several nodes.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public class TextNodesProcessorImpl implements TextNodesProcessor {

    @NotNull private String textToFind;
    private final boolean matchCase;
    @NotNull private final TextOccurrencesCollector collector;

    public TextNodesProcessorImpl(
            @NotNull String textToFind,
            boolean matchCase,
            @NotNull TextOccurrencesCollector collector) {

        this.textToFind = textToFind;
        this.matchCase = matchCase;
        this.collector = collector;
    }

    @Override
    public void processTextNodes(@NotNull TextNodes textNodes) {
        String text = textNodes.getText();

        // 194 and 160 (non-breaking space) are matched as ordinary spaces, in both the text and
        // textToFind
        text = text.replace((char)194, ' ');
        text = text.replace((char)160, ' ');
        // The field is reassigned, so later runs reuse the already normalized text; repeating
        // replace and toLowerCase on it leaves it unchanged.
        textToFind = textToFind.replace((char)194, ' ').replace((char)160, ' ');

        if (!matchCase) {
            text = text.toLowerCase();
            textToFind = textToFind.toLowerCase();
        }

        int index = 0;

        while (index != -1) {
            // The search resumes from index, which the code below moves past the previous match.
            index = text.indexOf(textToFind, index);
            if (index != -1) {
                TextNodes.TextNode startTextNode = null;
                final int endIndex = index + textToFind.length();
                for (TextNodes.TextNode textNode : textNodes.getNodes()) {
                    // The start node is the first node whose inclusive span contains the match
                    // start.
                    if (index >= textNode.start && index <= textNode.end && startTextNode == null) {
                        startTextNode = textNode;
                    }
                    // The end node is the first node from the start node onward whose span reaches
                    // the match end; endIndex is exclusive, hence end + 1. Example: spans 0 to 1
                    // and 2 to 4, and a match at 1 of length 2, give endIndex 3, the first node as
                    // start and the second as end, and range offsets 1 and 1.
                    if (endIndex <= textNode.end +1 && startTextNode != null) {
                        final HtmlRange range = new HtmlRange(
                                startTextNode.node,
                                index - startTextNode.start,
                                textNode.node,
                                endIndex - textNode.start);

                        // A match is editable only when both its start node and its end node are;
                        // nodes between them are not checked.
                        collector.addTextOccurrence(range, startTextNode.editable && textNode.editable);

                        // With the increment below, the search resumes at endIndex, so matches
                        // never overlap: "aa" is found once in "aaa".
                        index = endIndex - 1;
                        break;
                    }
                }
                index++;
            }
        }
    }
}
