/*
 * Moves the child nodes of a second list element into a first list, then removes the emptied
 * second list, or its whole enclosing list when the second list is that list's only content. The
 * outer command adapts Simple to a part transaction. prepare marks which parts will change or be
 * removed. execute runs Simple, stores the returned caret range in the event context and resets
 * the parts. Both methods use the same only-child test to decide whether the second part is
 * removed.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Merges the items of the second list into the first list.
 */
public class MergeListsCommand implements CommonCommand {

    @NotNull
    private final EditablePart firstPart;

    @NotNull
    private final EditablePart secondPart;

    @NotNull
    private final Simple simple;

    public MergeListsCommand(@NotNull HtmlElement first,
                             @NotNull HtmlElement second,
                             @NotNull EditablePart firtsPart,
                             @NotNull EditablePart secondPart) {
        firstPart = firtsPart;
        this.secondPart = secondPart;
        simple = new Simple(first, second);
    }

    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(firstPart);
        if (firstPart != secondPart) {
            // The merge deletes the enclosing list when the second list is its only content, so a
            // ListPart in that state is marked for removal rather than for change.
            if (secondPart instanceof ListPart && simple.secondListItemIsOnlyOneChild()) {
                transaction.partForRemove(secondPart);
            } else {
                transaction.partForChange(secondPart);
            }
        }
        return true;
    }

    public void execute(@NotNull CommonCommandTransaction transaction) {
        HtmlRange range = simple.execute();
        transaction.getEventContext().setHtmlRange(range);
        // Reset after the DOM edit so the changed parts drop any state derived from the old markup.
        firstPart.reset();
        // The cached only-child flag stands in for the removal decision made in prepare, so a
        // second part marked for removal is not reset.
        if (firstPart != secondPart && !(secondPart instanceof ListPart && simple.cleanDecondListParent)) {
            secondPart.reset();
        }
    }

    public static final class Simple implements RteCommand {
        @NotNull
        private final HtmlElement firstList;
        @NotNull
        private final HtmlElement secondList;

        /**
         * Set once at construction, so execute decides what to remove from the tree as it was
         * before any nodes moved.
         */
        private final boolean cleanDecondListParent;

        public Simple(@NotNull HtmlElement first, @NotNull HtmlElement second) {
            firstList = first;
            secondList = second;
            cleanDecondListParent = secondListItemIsOnlyOneChild();
        }

        @NotNull
        public HtmlRange execute() {
            // Cleaned first, so the insertion index and caret node below are read from the cleaned
            // list.
            ListUtils.cleanList(firstList);
            int index;
            HtmlNode lastChild;
            // A sublist directly inside the first list gets its items spliced in at its own
            // position. For children [li A, ul B, li C] with B as the second list, index is 1 and
            // the caret node is li A.
            if (secondList.getParent() == firstList) {
                index = firstList.getChildNodes().indexOf(secondList);
                lastChild = firstList.getChild(index - 1);
            } else {
                // Otherwise the items are appended; notNull requires the first list to already
                // have a last child.
                index = firstList.getChildCount();
                lastChild = ObjectUtils.notNull(firstList.getLastChild());
            }
            firstList.getChildNodes().addAll(index, secondList.getChildNodes().toArrayList());
            if (cleanDecondListParent) {
                ObjectUtils.notNull(ListUtils.findParentListElement(secondList)).removeFromParent();
            } else {
                secondList.removeFromParent();
            }
            ListUtils.cleanList(firstList);
            return HtmlRange.createForNodeContents(lastChild).shrinkBoundariesToContent(true, false).collapse(false);
        }


        /**
         * @return - true, if second list is the only child of its parent item(s)
         */
        private boolean secondListItemIsOnlyOneChild() {
            HtmlElement parentListForSecond = ListUtils.findParentListElement(secondList);
            if (parentListForSecond == null) {
                return false;
            }
            HtmlElement currentParent = secondList.getParent();
            // Climbs from the second list's parent up to and including the enclosing list, failing
            // at any node with more than one child. ol > li > ul passes only if both the li and
            // the ol have one child. With no enclosing list the result is false.
            while (currentParent != parentListForSecond.getParent()) {
                if (currentParent.getChildCount() > 1) {
                    return false;
                }
                currentParent = currentParent.getParent();
            }
            return true;
        }

    }
}
