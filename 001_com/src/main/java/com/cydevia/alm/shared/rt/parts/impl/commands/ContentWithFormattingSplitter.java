package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

/*
 * Split the content of a node into two ranges. The content structure is saved.
 */
public class ContentWithFormattingSplitter {
    /**
     * The whole range that is split. Style containers inside it are cloned around the cloned content.
     */
    @NotNull
    private final HtmlRange contentRange;
    /**
     * The result of cloneRange is the cloned part of the document.
     * This content will be deleted from the document automatically.
     */
    @NotNull
    private final HtmlRange cloneRange;

    @NotNull
    private final HtmlRange deleteRange;

    /**
     * Split content+formatting into two halves: cloned (for inserting) and deleted (to be the leftovers).
     * @param selectedRange the range after which the content is cloned.
     * @param contentRange the range that will be split into 2 parts.
     */
    public ContentWithFormattingSplitter(@NotNull final HtmlRange selectedRange, @NotNull final HtmlRange contentRange) {
        this.contentRange = contentRange;
        // Trimming both boundaries into the content makes the split points land on text rather
        // than on element edges of the content range.
        final HtmlRange shrinkedContentRange = contentRange.shrinkBoundariesToContent(true, true);
        // A selection outside the content is snapped to the nearer content boundary, so both
        // ranges below always start inside the shrunk content.
        final HtmlRange canonizedSelectedRange = canonizeSelectedRange(selectedRange, shrinkedContentRange);
        // The clone part runs from the selection end to the content end; the delete part starts
        // earlier, at the selection start, so the selected text itself is dropped and not cloned.
        this.cloneRange = new HtmlRange(canonizedSelectedRange.getEnd(), shrinkedContentRange.getEnd());
        this.deleteRange = new HtmlRange(canonizedSelectedRange.getStart(), shrinkedContentRange.getEnd());
    }

    @NotNull
    private HtmlRange canonizeSelectedRange(@NotNull final HtmlRange selectedRange, @NotNull final HtmlRange shrinkedContentRange) {
        // A selection overlapping the content is cut down to the overlapping part.
        final HtmlRange insideRange = shrinkedContentRange.intersect(selectedRange);
        if (insideRange != null) {
            return insideRange;
        }

        // A selection wholly before the content collapses to its start; anything after it
        // collapses to its end, giving an empty clone range.
        if (selectedRange.getEnd().isBefore(shrinkedContentRange.getStart())) {
            return shrinkedContentRange.getStart().toRange();
        }
        return shrinkedContentRange.getEnd().toRange();
    }

    /**
     * True only when something from the selection start to the content end will be removed by
     * execute.
     */
    public boolean willSourceContentBeChanged() {
        return !this.deleteRange.isCollapsed();
    }

    /**
     * @return content from the cloneRange.
     */
    @NotNull
    public StrictListImpl<HtmlNode> execute() {
        final StrictListImpl<HtmlNode> clonedNodes = new StrictListImpl<HtmlNode>();
        // Cloning must happen before deleteRange runs, because the delete covers the same nodes.
        if (!this.cloneRange.isCollapsed()) {
            clonedNodes.addAll(cloneRange.execute().cloneContents());
            // a single empty cloned node is replaced by zero-width spaces
            if (clonedNodes.size() == 1) {
                final HtmlNode node = clonedNodes.get(0);
                if (HtmlUtils.isEmptyNode(node)) {
                    clonedNodes.clear();
                    clonedNodes.add(node.createNewTextNode("\u200b\u200b"));
                }
            }
         }

        // Style wrappers are rebuilt even when nothing was cloned, so the inserted half keeps the
        // formatting at the split point.
        cloneParentStyleContainers(clonedNodes);

        //delete everything from the selection start to the end of the content.
        deleteRange.execute().deleteContents();

        return clonedNodes;
    }

    /**
     * Surround the clonedNodes to parent style container there is one, like <b><i>here</i></b>.
     * @param clonedNodes the list of nodes to surround.
     */
    private void cloneParentStyleContainers(@NotNull final StrictListImpl<HtmlNode> clonedNodes) {
        // Walks up from the clone range's common ancestor and stops at the first node outside
        // contentRange, so only formatting inside the split content is copied.
        final HtmlNode commonAncestorContainer = this.cloneRange.analyze().getCommonAncestorContainer();

        commonAncestorContainer.findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull final HtmlNode htmlNode) {
				final boolean insideRange = contentRange.analyze().containsNode(htmlNode, false);
				if (insideRange && HtmlUtils.isStyleContainer(htmlNode)) {
                   // A shallow clone keeps only the element and its attributes; the cloned content
                   // is then nested inside it, innermost wrapper first, as in <b><i>text</i></b>.
                   final HtmlElement clone = htmlNode.cloneNode(false).asElement();
                    // add instead 0-size text node
                    if (clonedNodes.isEmpty()) {
                    	// An empty wrapper would have no caret position, so two zero-width spaces
                    	// stand in for content.
                    	clone.appendChild(clone.createNewTextNode("\u200b\u200b"));
                    } else {
                        clone.getChildNodes().addAll(clonedNodes);
                    }
                    clonedNodes.clear();
                    clonedNodes.add(clone);
                }
    			return !insideRange;
            }
        });
    }


}
