/*
 * Merges one list item into another inside an edit transaction: the second item's children are
 * appended to the first, the second is removed and the parent list is tidied. The outer command
 * registers the part for change in prepare. In execute it runs the nested Simple command, stores
 * the returned range in the event context and resets the part.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;

public class MergeListItemsCommand implements CommonCommand
{
    @NotNull private final EditablePart part;
    @NotNull private final Simple simple;

    public MergeListItemsCommand(
            @NotNull HtmlElement parentListElement,
            @NotNull HtmlElement first,
            @NotNull HtmlElement second,
            @NotNull EditablePart part)
    {
        this.part = part;
        simple = new Simple(parentListElement, first, second);
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction)
    {
        // Registers the part as changing and always reports success.
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction)
    {
        HtmlRange range = simple.execute();
        transaction.getEventContext().setHtmlRange(range);
        part.reset();
    }

    public static final class Simple implements RteCommand
    {
        @NotNull private final HtmlElement first;
        @NotNull private final HtmlElement second;
        @NotNull private final HtmlElement parentListElement;

        public Simple(@NotNull HtmlElement parentListElement, @NotNull HtmlElement first, @NotNull HtmlElement second)
        {
            // Merging an element into itself would remove it through second.removeFromParent, so
            // identical arguments are rejected.
            if (first == second)
            {
                throw new IllegalArgumentException("first and second elements could not be same");
            }

            this.parentListElement = parentListElement;
            this.first = first;
            this.second = second;
        }

        @Override
        @NotNull
        public HtmlRange execute()
        {
            // Computed before the children of second are appended, so collapsing first's shrunk
            // content with collapse(false) marks where its original content ended, the join point
            // of the two items.
            HtmlRange range = HtmlRange.createForNodeContents(first).shrinkBoundariesToContent(true,
                false).collapse(false);

            first.getChildNodes().addAll(second.getChildNodes().toArrayList());

            second.removeFromParent();

            // cleanList removes empty sub-lists and merges sub-lists that became adjacent, such as
            // a nested list ending first next to one starting second.
            ListUtils.cleanList(parentListElement);

            return range;
        }
    }
}
