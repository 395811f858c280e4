/*
 * Chooses how to delete a selection that may cross list structure, and leaves the actual deletion
 * to subclasses through three abstract hooks. handleDelete removes a whole list when the selection
 * covers all of a common list, uses deleteSubTree when it covers part of one, and deletes a plain
 * range otherwise. deleteSubTree then chooses between cutting across list items and deleting the
 * range.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeIterator;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public abstract class CellElementShrinker {
    @NotNull
    protected final HtmlRange selectedRange;

    public CellElementShrinker(@NotNull HtmlRange selectedRange) {
        this.selectedRange = selectedRange;
    }

    /**
     * Each boundary of the shrunk selection maps to its li ancestor, or else to the first li
     * yielded by a range iterator (flag true for the start side, false for the end side).
     * deleteRange still receives the unshrunk selection.
     */
    public void deleteSubTree() {
        HtmlRange shrinkedSelectionRange = selectedRange.shrinkBoundariesToContent(true, false);
        HtmlNode startListItem = shrinkedSelectionRange.getStart().getContainer().findAncestor(HtmlUtils.LIST_ITEM_SELECTOR);
        if (startListItem == null) {
            startListItem = findFirstListItem(new HtmlRangeIterator(shrinkedSelectionRange, true));
        }
        HtmlNode endListItem = shrinkedSelectionRange.getEnd().getContainer().findAncestor(HtmlUtils.LIST_ITEM_SELECTOR);
        if (endListItem == null) {
            endListItem = findFirstListItem(new HtmlRangeIterator(shrinkedSelectionRange, false));
        }
        // List items are cut only when the selection spans two different items; a single item or
        // no item is deleted as a plain range.
        if (startListItem != null && endListItem != null && startListItem != endListItem) {
            deletePartOfList(startListItem.asElement(), endListItem.asElement());
        } else {
            deleteRange(selectedRange);
        }
    }

    /**
     * Returns the first li the iterator yields, skipping null entries, or null when there is none.
     */
    private HtmlElement findFirstListItem(@NotNull HtmlRangeIterator iterator) {
        while (iterator.hasNext()) {
            HtmlNode nextNode = iterator.next();
            if (nextNode != null && nextNode.is().li()) {
                return nextNode.asElement();
            }
        }
        return null;
    }

    /**
     * With no common parent list, the selection is deleted as a plain range.
     */
    public void handleDelete() {
        HtmlElement list = ListUtils.findCommonParentList(selectedRange);
        if (list != null) {
            if (selectedRange.contains(HtmlRange.createForNodeContents(list))) {
                deleteListNode(list);
            } else {
                deleteSubTree();
            }
        } else {
            deleteRange(selectedRange);
        }
    }

    protected abstract void deleteRange(@NotNull HtmlRange range);

    protected abstract void deleteListNode(@NotNull HtmlNode listNode);

    protected abstract void deletePartOfList(@NotNull HtmlElement startListItem, @NotNull HtmlElement endListItem);

}
