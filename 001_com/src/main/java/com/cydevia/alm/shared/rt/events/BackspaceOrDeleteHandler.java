/*
 * Handles one backspace or delete keystroke on an HTML model. The selection is intersected with
 * each container range, and every non-empty part is given to a new inner Handler. That Handler
 * deletes the contents of a non-collapsed part. For a caret, it dispatches on whether the caret
 * sits at the container's start or end, inside a text node, or between elements, often recursing
 * onto a neighbouring node, and returns the new caret point. Pairs of zero-width spaces keep
 * emptied text nodes and block elements in place as caret anchors. Each Handler shrinks its own
 * container bounds as it removes nodes, so later steps in the same keystroke see the updated
 * bounds.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextText;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackspaceOrDeleteHandler {

    /**
     * Block-level tags. The nearest ancestor with one of these tags is the block that removeNode
     * keeps alive when emptied, and the block whose first and last leaf decide where
     * PointInTextHandler trims whitespace.
     */
    private static final ModelNodeSelector<HtmlNode> NOT_INLINE_ELEMENT_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.body,
            HtmlTag.div, HtmlTag.p, HtmlTag.td, HtmlTag.th, HtmlTag.li, HtmlTag.h1, HtmlTag.h2, HtmlTag.h3, HtmlTag.h4, HtmlTag.h5, HtmlTag.h6);

    /**
     * True for backspace, which deletes before the caret and walks backward; false for delete,
     * which deletes after it and walks forward.
     */
    private final boolean backspace;

    /**
     * Read only in computeResultStringAndOffset, to ask whether the browser is Chrome.
     */
    @NotNull
    private final UiContext context;

    public BackspaceOrDeleteHandler(boolean backspace, @NotNull UiContext context) {
        this.backspace = backspace;
        this.context = context;
    }

    /**
     * Tries the selection as given first. If no container handled it and the caret is collapsed,
     * the caret is moved across the adjacent node (after the previous node for backspace, before
     * the next one for delete) and tried once more. Returns null when neither attempt reached a
     * container.
     */
    @Nullable
    public HtmlRange handle(@NotNull HtmlRange selectedRange,
            @NotNull ReadOnlyStrictList<HtmlRange> containerRanges) {
        HtmlRange newRange = tryToHandle(selectedRange, containerRanges);
        // Only a collapsed caret gets the second attempt; a non-collapsed selection that meets no
        // container yields null.
        if (newRange == null && selectedRange.isCollapsed()) {
            HtmlRangePoint point = selectedRange.getStart();
            HtmlNode node = backspace ? point.getPreviousNodeInTree() :
                point.getNextNodeInTree();
            if (node != null) {
                selectedRange = backspace ? HtmlRange.createAfterNode(node) : HtmlRange.createBeforeNode(node);
                newRange = tryToHandle(selectedRange, containerRanges);
            }
        }
        return newRange;
    }

    @Nullable
    private HtmlRange tryToHandle(@NotNull HtmlRange selectedRange, @NotNull ReadOnlyStrictList<HtmlRange> containerRanges) {
        // The intersection may be null where a container and the selection do not overlap; it is
        // still stored, so index i keeps pairing with containerRanges.get(i).
        List<HtmlRange> intersectionRanges = new ArrayList<>();
        for (HtmlRange containerRange : containerRanges) {
            intersectionRanges.add(containerRange.intersect(selectedRange));
        }
        HtmlRange resultRange = null;
        // Runs from the last container to the first, overwriting resultRange each time, so the
        // returned range comes from the lowest-index container that overlaps the selection.
        for (int i = intersectionRanges.size() - 1; i >= 0; i--) {
            HtmlRange containerRange = containerRanges.get(i);
            HtmlRange selectionSubRange = intersectionRanges.get(i);
            if (selectionSubRange != null) {
                resultRange = handleFor(containerRange, selectionSubRange);
            }
        }
        return resultRange;
    }

    @NotNull
    private HtmlRange handleFor(@NotNull HtmlRange containerRange, @NotNull HtmlRange selectionSubRange) {
        // A fresh Handler per container, so the container narrowing done by remove() never carries
        // over to another container.
        return new Handler(selectionSubRange, containerRange).execute();
    }

    /**
     * Mutable state for one container: the part of the selection inside it, the container as
     * passed, and the effective container, which may be narrowed to a special element. Neighbour
     * lookups are bounded by the effective container.
     */
    private class Handler {

        /**
         * Reassigned in executeForPointInTextNode after a placeholder text node is removed, so
         * later isCollapsed checks see the moved caret.
         */
        @NotNull
        private HtmlRange selectedRange;

        /**
         * Used where the code must look beyond a special element (delete at end, list moves).
         * remove() only updates it while it is the same object as containerRange.
         */
        @NotNull
        private HtmlRange originalContainerRange;

        @NotNull
        private HtmlRange containerRange;

        private Handler(@NotNull HtmlRange selectedRange, @NotNull HtmlRange containerRange) {
            this.selectedRange = selectedRange;
            originalContainerRange = containerRange;
            this.containerRange = calculateContainerRange();
        }

        @NotNull
        private HtmlRange calculateContainerRange() {
            // If the selection's common ancestor sits inside a special element that lies within
            // the given container, navigation is limited to that element's contents. Otherwise the
            // container is used unchanged.
            HtmlNode ancestorContainer = selectedRange.analyze().getCommonAncestorContainer();
            HtmlElement ancestorSpecialElement = KeyDownHandlerBase.findAncestorSpecialElement(ancestorContainer);
            if (ancestorSpecialElement != null && originalContainerRange.analyze().containsNode(ancestorSpecialElement, false)) {
                return HtmlRange.createForNodeContents(ancestorSpecialElement);
            }
            return originalContainerRange;
        }

        @NotNull
        public HtmlRange execute() {
            if (selectedRange.isCollapsed()) {
                // A caret is handled point by point; any other selection is deleted at once, and
                // the range returned by deleteContents becomes the result.
                return executeForPoint(selectedRange.getStart()).toRange();
            } else {
                return selectedRange.execute().deleteContents();
            }
        }

        @NotNull
        private HtmlRangePoint executeForPoint(@NotNull HtmlRangePoint point) {
            // An enclosing inline macro element is removed as a whole before anything else, so the
            // caret never edits the text inside one.
            HtmlNode parentCydeviaLink = findParentInlineMacroElement(point.getContainer());
            if (parentCydeviaLink != null) {
                return removeNode(parentCydeviaLink);
            }
            if (backspace && point.isAtStart()) {
                return executeForBackspaceAtStart(point);
            } else if (!backspace && point.isAtEnd()) {
                return executeForDeleteAtEnd(point);
            } else if (point.getContainer().isText()) {
                return executeForPointInTextNode(point);
            } else if (backspace) {
                return executeForBackspaceInElement(point);
            } else {
                return executeForDeleteInElement(point);
            }
        }

        @NotNull
        private HtmlRangePoint executeForBackspaceAtStart(@NotNull HtmlRangePoint point) {
            // Tries three things in order: move the text that follows into the previous list item;
            // move the caret's container into a preceding <p> sibling; otherwise re-run with the
            // caret after the previous node. Returns the point unchanged when no previous node
            // lies inside the container.
            HtmlNode previousNodeInTree = getPreviousNode(point);
            if (previousNodeInTree != null) {
                // move text into previous list item if possible
                if (selectedRange.isCollapsed()) {
                    HtmlRangePoint candidate = new TextToListMover(previousNodeInTree, selectedRange.getStart()).handle();
                    if (candidate != null) {
                        return candidate;
                    }

                    //move paragraph into the end of previous paragraph
                    HtmlNode pointContainer = point.getContainer();

                    HtmlNode previousSibling = pointContainer.getPreviousSibling();
                    if (previousSibling != null && previousSibling.is().p()) {
                        // Captured before the append, so the returned point marks the paragraph's
                        // old end, which is where the moved content begins.
                        HtmlRangePoint newPoint = HtmlRangePoint.createAtEnd(previousSibling);
                        previousSibling.asElement().appendChild(pointContainer);
                        return newPoint;
                    }
                }

                // The caret now sits after the previous node, so the next dispatch deletes from
                // that node, for example the last character of a text node.
                return executeForPoint(HtmlRangePoint.createAfter(previousNodeInTree));
            }
            return point;
        }

        @NotNull
        private HtmlRangePoint executeForDeleteAtEnd(@NotNull HtmlRangePoint point) {
            // Looks past the effective container, so delete at the end of a special element can
            // still reach what follows it.
            HtmlNode nextNodeInTree = getNextNode(point, originalContainerRange);
            if (nextNodeInTree != null) {
                if (selectedRange.isCollapsed()) {
                    HtmlNode pointContainer = point.getContainer();
                    // Here the caret's own container plays the previous node, and the text
                    // starting at the next node is the text that would be moved into a list.
                    HtmlRangePoint candidate = new TextToListMover(pointContainer, HtmlRangePoint.createBefore(nextNodeInTree)).handle();
                    if (candidate != null) {
                        return candidate;
                    }

                    //move following text into the end of the paragraph
                    HtmlNode paragraph = findParentParagraphElement(pointContainer);
                    if (paragraph != null) {
                        HtmlNode nextSibbling = paragraph.getNextSibling();
                        // Applies only when the caret's container is the paragraph's last child
                        // and the paragraph is directly followed by a bare text node; that text is
                        // pulled into the paragraph.
                        if (nextSibbling != null && nextSibbling.isText() && JSSharedUtil.areEqual(paragraph.getLastChild(), pointContainer)) {
                            HtmlRangePoint newPoint = HtmlRangePoint.createAtEnd(paragraph);
                            paragraph.asElement().appendChild(nextSibbling);
                            return newPoint;
                        }
                    }
                }
                return executeForPoint(HtmlRangePoint.createBefore(nextNodeInTree));
            }
            return point;
        }

        @NotNull
        private HtmlRangePoint executeForPointInTextNode(@NotNull HtmlRangePoint point) {
            HtmlNode container = point.getContainer();
            HtmlNode parentCydeviaLink = findParentInlineMacroElement(point.getContainer());
            if (parentCydeviaLink != null) {
                return removeNode(parentCydeviaLink);
            }
            if (isOnlyZeroWidthSpaces(container.asText())) {
                HtmlRangePoint newPoint = HtmlRangePoint.createBefore(container);
                remove(container);
                selectedRange = newPoint.toRange();
                return executeForPoint(newPoint);
            } else {
                return new PointInTextHandler(point).execute();
            }
        }

        /**
         * Removing a direct child of the container end's node shifts that end one position left,
         * so the end is moved by -1 first. For example, an end at (div, 3) becomes (div, 2). The
         * original range is updated too while it is the same object.
         */
        private void remove(@NotNull HtmlNode container) {
            HtmlRangePoint endPoint = containerRange.getEnd();
            HtmlNode endContainer = endPoint.getContainer();
            if (container.getParent() == endContainer) {
                HtmlRange reducedContainerRange = HtmlRange.atPoint(containerRange.getStart()).atPoint(endPoint.move(-1));
                if (originalContainerRange == containerRange) {
                    originalContainerRange = reducedContainerRange;
                }
                containerRange = reducedContainerRange;
            }
            container.removeFromParent();
        }

        @Nullable
        private HtmlNode findParentInlineMacroElement(@NotNull HtmlNode node) {
            return node.findAncestor(new ModelNodeSelector<HtmlNode>() {

                @Override
                public boolean matches(@NotNull HtmlNode node) {
                    return HtmlUtils.isInlineMacroElement(node);
                }
            });
        }

        @Nullable
        private HtmlNode findParentParagraphElement(@NotNull HtmlNode node) {
            return node.findAncestor(new ModelNodeSelector<HtmlNode>() {

                @Override
                public boolean matches(@NotNull HtmlNode node) {
                    return node.is().p();
                }
            });
        }

        private boolean isOnlyZeroWidthSpaces(@NotNull HtmlText node) {
            String data = node.getData();
            // Maps U+200B to a space and trims, so empty, whitespace-only and zero-width-only data
            // all count.
            return data.replace('\u200b', ' ').trim().isEmpty();
        }

        @NotNull
        private HtmlRangePoint executeForBackspaceInElement(@NotNull HtmlRangePoint point) {
            HtmlNode previousNode = getPreviousNode(point);
            if (previousNode == null) {
                return point;
            }

            HtmlNode nextNode = getNextNode(point);
            // A <br> after the caret whose previous node belongs to another cell container is a
            // cell boundary.
            if (nextNode != null && nextNode.is().br()) {
                HtmlNode ancestorCellContainer = previousNode.findAncestor(CellUtils.CELL_CONTAINER_SELECTOR);
                if (ancestorCellContainer != null && !ancestorCellContainer.isOrHasDescendant(nextNode)) {
                    // previous node lies in another cell: remove the <br> instead of crossing the cell boundary
                    HtmlRangePoint pointAfterRemove = removeNode(nextNode);

                    // The caret is placed at the end of the content that remains between the
                    // container start and the removed <br>.
                    return new HtmlRange(containerRange.getStart(), pointAfterRemove)
                            .shrinkBoundariesToContent(false, false).getEnd();
                }
            }

            if (previousNode.isText()) {
                // A text node before the caret is edited from its end, like an ordinary character
                // deletion.
                return executeForPointInTextNode(HtmlRangePoint.createAtEnd(previousNode));
            }
            // Non-text neighbours such as elements are removed whole.
            return removeNode(previousNode);
        }

        @NotNull
        private HtmlRangePoint executeForDeleteInElement(@NotNull HtmlRangePoint point) {
            HtmlNode nextNode = getNextNode(point);
            if (nextNode == null) {
                return point;
            }
            if (nextNode.isText()) {
                return executeForPointInTextNode(HtmlRangePoint.createAtStart(nextNode));
            }
            return removeNode(nextNode);
        }

        /**
         * Removes a node and returns where the caret should go. A node inside an inline macro
         * removes the whole macro. A node that is the only one inside its block within the
         * container leaves the block in place, holding a workaround text, with the caret at offset
         * 1.
         */
        @NotNull
        private HtmlRangePoint removeNode(@NotNull HtmlNode node) {
            HtmlNode parentCydeviaLink = findParentInlineMacroElement(node);
            if (parentCydeviaLink != null && parentCydeviaLink != node) {
                return removeNode(parentCydeviaLink);
            }
            HtmlElement notInlineParent = (HtmlElement) node.findAncestor(NOT_INLINE_ELEMENT_SELECTOR);
            if (notInlineParent != null && getPreviousNode(node) == null && getNextNode(node) == null) {
                // The container holds the whole block, so the block is cleared and refilled with a
                // workaround text node instead of being deleted.
                if (containerRange.analyze().containsNodeContents(notInlineParent, false)) {
                    // Keep the enclosing block element, just make it empty
                    notInlineParent.getChildNodes().clear();
                    HtmlText workaroundText = RichTextText.createHtmlWorkaroundText(notInlineParent);
                    notInlineParent.appendChild(workaroundText);
                    return new HtmlRangePoint(workaroundText, 1);
                } else if (notInlineParent.is().div()) {
                    //keep two zero-width spaces inside the div
                    if (node.isText()) {
                        node.asText().setData("\u200B\u200B");
                        return new HtmlRangePoint(node, 1);
                    } else {
                        HtmlText workaroundText = RichTextText.createHtmlWorkaroundText(notInlineParent);
                        notInlineParent.insertChildAfter(workaroundText, node);
                        return new HtmlRangePoint(workaroundText, 1);
                    }
                }
            }

            // Text is never detached here. It is set to two zero-width spaces with the caret
            // between them, so the node stays as an anchor.
            if (node.isText()) {
                node.asText().setData("\u200B\u200B");
                return new HtmlRangePoint(node, 1);
            }
            // Captured before removal, while the node still has a position.
            HtmlRangePoint point = HtmlRangePoint.createBefore(node);
            remove(node);
            return point;
        }

        /**
         * Neighbour lookups in document order. Each returns null when the neighbour is missing or
         * lies outside the given container, and the caller reads null as having reached the
         * container edge.
         */
        @Nullable
        private HtmlNode getPreviousNode(@NotNull HtmlNode node) {
            HtmlNode previousNode = node.getPreviousInTree();
            if (previousNode != null && containerRange.analyze().containsNode(previousNode, false)) {
                return previousNode;
            }
            return null;
        }

        @Nullable
        private HtmlNode getNextNode(@NotNull HtmlNode node) {
            HtmlNode nextNode = node.getNextInTree();
            if (nextNode != null && containerRange.analyze().containsNode(nextNode, false)) {
                return nextNode;
            }
            return null;
        }

        @Nullable
        private HtmlNode getPreviousNode(@NotNull HtmlRangePoint point) {
            HtmlNode previousNode = point.getPreviousNodeInTree();
            if (previousNode != null && containerRange.analyze().containsNode(previousNode, false)) {
                return previousNode;
            }
            return null;
        }

        @Nullable
        private HtmlNode getNextNode(@NotNull HtmlRangePoint point) {
            return getNextNode(point, containerRange);
        }

        /**
         * Takes the container explicitly, so executeForDeleteAtEnd can search within the original
         * container.
         */
        @Nullable
        private HtmlNode getNextNode(@NotNull HtmlRangePoint point, @NotNull HtmlRange containerRange) {
            HtmlNode nextNode = point.getNextNodeInTree();
            if (nextNode != null && containerRange.analyze().containsNode(nextNode, false)) {
                return nextNode;
            }
            return null;
        }

        /**
         * Splits the caret's text node into before and after strings, each with repeated
         * whitespace collapsed and edge whitespace trimmed at the block boundaries, then rebuilds
         * the text with one character removed.
         */
        private class PointInTextHandler {

            @NotNull
            private final HtmlText text;

            @NotNull
            private final String before;

            @NotNull
            private final String after;

            private String result;

            private int resultOffset;

            public PointInTextHandler(@NotNull HtmlRangePoint point) {
                text = point.getContainer().asText();
                String data = text.getData();
                int offset = point.getOffset();
                HtmlElement notInlineParent = (HtmlElement) text.findAncestor(NOT_INLINE_ELEMENT_SELECTOR);
                before = computeBefore(data, offset, notInlineParent);
                after = computeAfter(data, offset, notInlineParent);
            }

            @NotNull
            private String computeBefore(@NotNull String data, int offset, @Nullable HtmlElement notInlineParent) {
                String string = data.substring(0, offset);
                string = StringUtils.removeMultipleWhiteSpaces(string);
                if (notInlineParent != null) {
                    HtmlNode firstChild = HtmlUtils.getFirstChildInSubtree(notInlineParent, HtmlUtils.getDefaultLeafSelector());
                    // Leading whitespace is dropped only when this text node is the first leaf of
                    // its block element.
                    if (firstChild == text) {
                        string = StringUtils.trimStart(string);
                    }
                }
                return string;
            }

            @NotNull
            private String computeAfter(String data, int offset, @Nullable HtmlElement notInlineParent) {
                // Empty when the caret is at the end of the data.
                String string = offset < data.length() ? StringUtils.removeMultipleWhiteSpaces(data.substring(offset)) : "";
                if (notInlineParent != null) {
                    HtmlNode lastChild = HtmlUtils.getLastChildInSubtree(notInlineParent, HtmlUtils.getDefaultLeafSelector());
                    // Trailing whitespace is dropped only when this text node is the last leaf of
                    // its block element.
                    if (lastChild == text) {
                        string = StringUtils.trimEnd(string);
                    }
                }
                return string;
            }

            @NotNull
            public HtmlRangePoint execute() {
                // Nothing real remains before the caret, so that prefix is dropped and backspace
                // continues before the text node, into the previous node.
                if (backspace && HtmlUtils.isZeroWidthSpacesOnly(before)) {
                    text.setData(after);
                    return executeForBackspaceInElement(HtmlRangePoint.createBefore(text));
                }
                // The mirror case for delete: the suffix is dropped and deletion continues after
                // the text node.
                if (!backspace && HtmlUtils.isZeroWidthSpacesOnly(after)) {
                    text.setData(before);
                    return executeForDeleteInElement(HtmlRangePoint.createAfter(text));
                }
                computeResultStringAndOffset();
                // An empty result goes through removeNode, which may keep the node as a zero-width
                // placeholder.
                if (HtmlUtils.isZeroLength(result)) {
                    return removeNode(text);
                } else {
                    text.setData(result);
                    return new HtmlRangePoint(text, resultOffset);
                }
            }

            private void computeResultStringAndOffset() {
                if (before.endsWith(" ") && after.startsWith(" ")) {
                    resultOffset = before.length() - 1;
                    // if before and after both starts/ends from space remove one of spaces from middle
                    result = before.substring(0, before.length() - 1) + after.substring(1);
                } else if (backspace) {
                    String beforeCutted = before.substring(0, before.length() - 1);
                    if (before.length() == 1) {
                        // was the last character before cursor, now should be before \u200b
                        result = "\u200B\u200B" + after;
                        resultOffset = 1;
                        return;
                    }
                    // Otherwise the caret lands where the removed character was. For example,
                    // before "abc" and after "d" give "abd" with offset 2.
                    resultOffset = before.length() - 1;
                    if (context.browserType().isChrome() && after.isEmpty() && beforeCutted.endsWith(" ")) {
                        // replace the trailing space with a non-breakable space
                        beforeCutted = before.substring(0, beforeCutted.length() - 1) + "\u00A0";
                    }
                    result = beforeCutted + after;
                } else {
                    if (after.length() == 1) {
                        // was the last character after cursor, now should be after \u200b
                        resultOffset = before.length() + 1;
                        result = before + "\u200B\u200B";
                        return;
                    }
                    // in other case just remove character following cursor
                    resultOffset = before.length();
                    result = before + after.substring(1);
                }
            }
        }

        /**
         * Moves text into a list item. When the previous node is inside a list item but the caret
         * position is not, the text run at the caret is wrapped in a span, inserted right after
         * the previous node, and the list item's <br> is removed. handle() returns null when
         * nothing applies.
         */
        private class TextToListMover {

            @NotNull
            private HtmlNode previousNodeInTree;

            @NotNull
            private HtmlRangePoint afterList;

            /**
             * Left null by initRangeForMoveIntoList whenever no move applies, which makes handle()
             * return null.
             */
            private HtmlElement previousListItem;

            private HtmlRange rangeForMove;

            public TextToListMover(@NotNull HtmlNode previousNodeInTree, @NotNull HtmlRangePoint afterList) {
                this.previousNodeInTree = previousNodeInTree;
                this.afterList = afterList;
            }

            @Nullable
            public HtmlRangePoint handle() {
                initRangeForMoveIntoList();
                if (rangeForMove == null) {
                    return null;
                }
                // Runs before the span is built, so the divs whose ends the range reaches are
                // captured inside it and can be unwrapped afterwards.
                boolean divsShouldBeRemoved = expandRangeForMoveByDiv();

                HtmlElement wrapper = previousNodeInTree.createNewElement().span();
                rangeForMove.execute().surroundContents(wrapper);

                if (divsShouldBeRemoved) {
                    deleteAllDivs(wrapper);
                }

                // Inserting after the previous node places the moved content inside that node's
                // parent within the list item.
                ObjectUtils.notNull(previousNodeInTree.getParent()).insertChildAfter(wrapper, previousNodeInTree);
                ListUtils.removeBr(previousListItem, false);

                return HtmlRangePoint.createBefore(wrapper);
            }

            /**
             * True when the end container's class contains the work-item marker and the range also
             * starts in that same element, so the range lies wholly within that div.
             */
            private boolean isDirectlyInWIDiv(HtmlNode endContainer) {
                String className = endContainer.getAttribute().className();
                if (className != null && className.contains("cydevia-dle-workitem")) {
                    if (rangeForMove.getStart().getContainer().equals(endContainer)) {
                        return true;
                    }
                }
                return false;
            }

            private boolean expandRangeForMoveByDiv() {
                HtmlNode endContainer = rangeForMove.getEnd().getContainer();
                // When the range ends at the end of a div, the range is extended to just after it,
                // but only if the extended range wholly contains the div. The call then recurses
                // to take in further enclosing divs, and returns true once any div has been
                // absorbed.
                if (endContainer.is().div() && rangeForMove.getEnd().isAtEnd()) {
                    if (isDirectlyInWIDiv(endContainer)) {
                        return false;
                    }
                    HtmlRange rangeIncludingEndContainer = HtmlRange.atPoint(rangeForMove.getStart()).after(endContainer);
                    boolean result = rangeIncludingEndContainer.contains(HtmlRange.createForNode(endContainer));
                    if (result) {
                        rangeForMove = rangeIncludingEndContainer;
                        expandRangeForMoveByDiv();
                        return true;
                    }
                }
                return false;
            }

            private void deleteAllDivs(@NotNull HtmlElement wrapper) {
                StrictList<HtmlElement> divs = new StrictListImpl<>();

                // The selector always answers false, so the search visits the whole subtree and
                // collects every div. Collecting first and unwrapping afterwards avoids changing
                // the tree mid-walk.
                wrapper.findDescendant(new ModelNodeSelector<HtmlNode>() {

                    @Override
                    public boolean matches(@NotNull HtmlNode node) {
                        if (node.is().div()) {
                            divs.add(node.asElement());
                        }
                        return false;
                    }
                });

                for (HtmlElement div : divs) {
                    HtmlUtils.replaceByContent(div);
                }
            }

            private void initRangeForMoveIntoList() {
                // Exits with no move if the previous node is not in a list item, or if the caret
                // position is already in one; otherwise ListUtils expands the caret into a text
                // run bounded by the original container.
                previousListItem = ListUtils.findParentListItemElement(previousNodeInTree);
                if (previousListItem == null) {
                    return;
                }
                HtmlNode listItem = ListUtils.findParentListItemElement(afterList);
                if (listItem != null) {
                    return;
                }
                rangeForMove = ListUtils.expandSelectionRangeInText(afterList.toRange(),
                        originalContainerRange);
            }
        }

    }
}
