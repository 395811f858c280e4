/*
 * Turns each deletion requested by CellElementShrinker into a command run on the supplied command
 * stack, all acting on the one editable part given at construction. The list case chooses between
 * the current selection and the span of whole list items, while node and range deletions map
 * directly onto DeleteNodeCommand and TableSafetyDeleteCommand.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.DeleteSubtreeCommand;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.events.CellElementShrinker;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNodeCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.TableSafetyDeleteCommand;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class CommonPartCellElementShrinker extends CellElementShrinker {

    @NotNull
    private final EditablePart part;
    @NotNull
    private final CommandStackFacade commandStack;

    public CommonPartCellElementShrinker(@NotNull HtmlRange selectedRange, @NotNull EditablePart part,
            @NotNull  CommandStackFacade commandStack) {
        super(selectedRange);
        this.part = part;
        this.commandStack = commandStack;
    }

    @Override
    protected void deletePartOfList(@NotNull HtmlElement startListItem, @NotNull HtmlElement endListItem) {
        // Span from the start of the first item to the end of the last item.
        HtmlRange listElementsRange = HtmlRange.startOf(startListItem).endOf(endListItem);
        //noinspection ConstantConditions
        HtmlElement parentList = ObjectUtils.notNull(ListUtils.findParentListElement(startListItem));
        // A selection that lies wholly within the items span is deleted as is; otherwise the whole
        // span is used. For example, a selection reaching past the last item into following text
        // widens to the full items.
        commandStack.executeCommand(
                new DeleteSubtreeCommand(parentList, listElementsRange.contains(selectedRange) ?
                        selectedRange : listElementsRange, startListItem, endListItem, part));
    }

    @Override
    protected void deleteListNode(@NotNull HtmlNode nodeForDelete) {
        commandStack.executeCommand(new DeleteNodeCommand(part, nodeForDelete));
    }

    @Override
    protected void deleteRange(@NotNull HtmlRange rangeForDelete) {
        commandStack.executeCommand(new TableSafetyDeleteCommand(part, rangeForDelete));
    }
}
