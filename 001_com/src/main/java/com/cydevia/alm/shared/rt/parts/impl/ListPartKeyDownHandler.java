/*
 * Handles Backspace at the very start of a list part. If the previous part is an editable work
 * item, the list is merged into it. Otherwise the document-editor command for the first list item
 * is reused. Every change runs as a command on the stack passed in.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.toolbar.EnterKeyInList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeEditableAndSimplePartCommand;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class ListPartKeyDownHandler extends PartKeyDownHandlerBase {

    /**
     * Kept with its concrete ListPart type so the list element and the neighbouring part can be
     * reached directly.
     */
    @NotNull
    private final ListPart part;

    public ListPartKeyDownHandler(@NotNull SharedEvent event, @NotNull HtmlRange selectedRange, @NotNull ListPart part,  @NotNull CommandStackFacade commandStack) {
        super(event, selectedRange, part, commandStack);
        this.part = part;
    }

    @Override
    protected void handleBackspaceAtStart() {

        CommonRichTextPart previousPart = part.getPreviousPart();

        // A null previous part fails the instanceof check, so only an editable WorkItemPart causes
        // the merge.
        if (previousPart instanceof WorkItemPart && previousPart.isEditable()) {
            commandStack.executeCommand(new MergeEditableAndSimplePartCommand((EditablePart)previousPart, part));
            return;
        }

        //reuse dle behaviour
        HtmlElement firstListItem = CellUtils.findFirstListItem(part.getElement().getChildNodes(), true);
        // When the list holds no list item, Backspace at the start does nothing.
        if (firstListItem != null) {
            commandStack.executeCommand(EnterKeyInList.getDleCommand(part, firstListItem));
        }

    }

    @Override
    public @NotNull ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        // Delete and Backspace act on the whole content range of the list.
        return new ImmutableStrictList<HtmlRange>(part.getContentRange());
    }

}
