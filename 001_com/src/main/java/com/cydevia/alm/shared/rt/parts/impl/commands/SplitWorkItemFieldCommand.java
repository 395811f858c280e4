/*
 * Moves everything from a selected point to the end of a work item field's content to another
 * position in the document, as a single editor command. The constructor fixes both ranges in
 * advance. prepare registers the part for change. execute extracts the content, inserts it at the
 * insert point, resets the part and leaves a collapsed caret on the moved content.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class SplitWorkItemFieldCommand implements CommonCommand  {

    @NotNull private final EditablePart part;

    @NotNull private final HtmlRange extractRange;
    @NotNull private final HtmlRange insertRange;

    public SplitWorkItemFieldCommand(@NotNull WorkItemPart part, @NotNull HtmlRangePoint selectedPoint,
            @NotNull HtmlRange fieldRange, @NotNull HtmlRangePoint insertPoint) {
        super();
        this.part = part;
        // The extract range starts at the selected point and ends where the field range ends once
        // its boundaries are shrunk to content.
        extractRange = new HtmlRange(selectedPoint,
                fieldRange.shrinkBoundariesToContent(false, false).getEnd());

        // The insert point becomes a collapsed range, so insertion happens at a single spot.
        insertRange = insertPoint.toRange();
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        StrictList<HtmlNode> nodes = null;
        // A collapsed extract range has nothing to extract, so nodes stays null.
        if (!extractRange.isCollapsed()) {
            nodes = new StrictListImpl<>(extractRange.execute().extractContents());
        }

        // Whether nothing was selected or the extraction came back empty, a single <br> is
        // inserted instead. This keeps nodes non-empty, so nodes.get(0) and getLast() below always
        // have an element.
        if (nodes == null || nodes.isEmpty()) {
            nodes = new StrictListImpl<HtmlNode>((HtmlNode) part.getElement().createNewElement().br());
        }

        HtmlUtils.insertNodesAtCursor(insertRange, nodes);

        part.reset();

        // The new range spans the first through the last inserted node. It is shrunk to their
        // content and then collapsed, so the event context receives a caret rather than a
        // selection.
        HtmlRange newRange = HtmlRange.before(nodes.get(0)).after(nodes.getLast()).shrinkBoundariesToContent(true, true)
                .collapse(true);

        transaction.getEventContext().setHtmlRange(newRange);
    }

}
