/*
 * Provides shared key handling for work item parts; subclasses supply Ctrl+Enter and Shift+Enter.
 * Backspace at the start merges the part into an editable preceding work item part. Delete at the
 * end merges an editable following work item part or normal part into this one. Backspace at the
 * start of a first list item runs a list command. Plain Enter is routed to the Ctrl+Enter or
 * Shift+Enter handler according to the user's enter-behavior property.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.BackspaceInList;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeEditableAndSimplePartCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeWorkItemPartsCommand;

import org.jetbrains.annotations.NotNull;

public abstract class WorkItemLayouterKeyDownHandler extends PartKeyDownHandlerBase {

    @NotNull
    private final WorkItemPart part;
    @NotNull
    protected final DleModel model;
    @NotNull
    private UiContext context;

    public WorkItemLayouterKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull WorkItemPart part, @NotNull DleModel model) {
        // The base class receives the basic event and the model's command stack, which is then
        // used for every command below.
        super(event.getBasicEvent(), selectedRange, part, model.getCommandStack());
        this.model = model;
        this.part = part;
        // The UI context is read once at construction and later consulted by handleNormalEnter.
        this.context = model.getUiContext();
    }


    @Override
    protected void handleBackspaceAtStart() {
        CommonRichTextPart previousPart = part.getPreviousPart();
        //handle properly only editable->editable links
        if (previousPart instanceof WorkItemPart) {
            // A preceding work item part that is not editable stops the key with no action.
            // Preceding parts of any other type also lead to no action here.
            if (((WorkItemPart) previousPart).isEditable()) {
                commandStack.executeHybridCommand(new MergeWorkItemPartsCommand((WorkItemPart) previousPart, part));
            }
            return;
        }
    }

    @Override
    protected void handleDeleteAtEnd() {
        CommonRichTextPart nextPart = part.getNextPart();

        // Nothing happens at the end of the last part or before a non-editable part.
        if (nextPart == null || !nextPart.isEditable()) {
            return;
        }

        // A following work item part is merged as a hybrid command. A following normal part is
        // merged with MergeEditableAndSimplePartCommand. Other editable part types are left alone.
        if (nextPart instanceof WorkItemPart) {
            commandStack.executeHybridCommand(new MergeWorkItemPartsCommand(part, (WorkItemPart) nextPart));
        } else if (nextPart instanceof NormalPart) {
            commandStack.executeCommand(new MergeEditableAndSimplePartCommand(part, (NormalPart) nextPart));
        }
    }

    @Override
    protected boolean mergeOrRemoveFirstListItem(@NotNull HtmlElement listItem, boolean backspaceNotDelete) {
        if (!backspaceNotDelete) {
            // For Delete, false is returned so that the caller's own handling applies.
            return false;
        }
        //when backspace at start of first list item - put all list content to part, before list
        commandStack.executeCommand(BackspaceInList.getDleCommand(part, listItem));
        return true;
    }

    @Override
    protected void handleNormalEnter() {
        // If the enter-behavior property says "new line", plain Enter acts like Shift+Enter.
        // Otherwise it acts like Ctrl+Enter.
        if (!context.uiData().getProperties().enterBehavior().isNewLine()) {
            handleCtrlEnter();
        } else {
            handleShiftEnter();
        }
    }

}
