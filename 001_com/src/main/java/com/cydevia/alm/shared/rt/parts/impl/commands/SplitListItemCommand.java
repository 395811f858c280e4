/*
 * Splits a list item at the selection into two adjacent items. Simple, the DOM-level step, inserts
 * a new li after the original and fills it with what the ContentWithFormattingSplitter returns. It
 * then places a collapsed caret at the start of the new item, or of the parent list if the item is
 * gone. The outer command marks the part for change, runs Simple, resets and cleans up the part,
 * then scrolls to the new item and sets the selection.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class SplitListItemCommand implements CommonCommand {
    public SplitListItemCommand(@NotNull final HtmlRange selectedRange, @NotNull final EditablePart part, @NotNull final HtmlElement listItem) {
        this.part = part;
        this.simple = new Simple(selectedRange, listItem);
    }

    /**
     * newListItem is null until execute has run, so getNewListItem and createSelection must only
     * be called after execute.
     */
    public static class Simple implements RteCommand {
        public Simple(@NotNull final HtmlRange selectedRange, @NotNull final HtmlElement listItem) {
            this.listItem = listItem;
            // The parent list is resolved once, at construction time, so it is available as a
            // fallback even if the new item is later detached.
            this.parentList = ListUtils.findParentListElement(listItem);
            final HtmlRange contentRange = HtmlRange.createForNodeContents(listItem);
            // The splitter works with the selection and the full content range of the item.
            this.splitter = new ContentWithFormattingSplitter(selectedRange, contentRange);
        }

        @NotNull
        private final HtmlElement listItem;

        @NotNull
        private final ContentWithFormattingSplitter splitter;

        private final HtmlElement parentList;

        private HtmlElement newListItem;

        @Override
        @NotNull
        public HtmlRange execute() {
            newListItem = listItem.createNewElement().li();

            HtmlElement parent = ObjectUtils.notNull(listItem.getParent());
            parent.insertChildAfter(newListItem, listItem);

            newListItem.getChildNodes().addAll(splitter.execute());

            // An empty new item is cleared and then given placeholder text.
            if (HtmlUtils.isEmptyNode(newListItem)) {
                newListItem.getChildNodes().clear();
                // an empty item gets zero-width spaces as placeholder content
                newListItem.appendChild(newListItem.createNewTextNode("\u200b\u200b"));
            }

            return createSelection();
        }

        @NotNull
        public HtmlRange createSelection() {
            // The tree check relies on a body ancestor; a detached item makes the caret fall back
            // to the parent list. The range is shrunk to content and collapsed to its start.
            final HtmlElement element = isNewListItemStillInTree() ? newListItem : parentList;
            return HtmlRange.createForNodeContents(element).
                    shrinkBoundariesToContent(true, false).
                    collapse(true);
        }

        private boolean isNewListItemStillInTree() {
            if (newListItem.findAncestor(new HtmlNodeSelectorTag(HtmlTag.body)) != null) {
                return true;
            }
            return false;
        }

        @NotNull
        public HtmlElement getNewListItem() {
            return newListItem;
        }
    }

    @NotNull
    private final Simple simple;

    @NotNull
    private final EditablePart part;

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(part);
        return true;
    }

    /**
     * The selection is rebuilt after reset and cleanUp, so it reflects any nodes that cleanup
     * removed.
     */
    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        simple.execute();

        part.reset();
        part.cleanUp();

        transaction.getEventContext().scrollToElement(simple.getNewListItem(), false);
        transaction.getEventContext().setHtmlRange(simple.createSelection());
    }

}
