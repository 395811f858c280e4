/*
 * Handles keys inside a description-layout work item part. Shift+Enter inserts a line break, and
 * Ctrl+Enter either splits the part or, when the description is empty, runs the mark/unmark
 * command. Delete and Backspace are confined to the layouter's content range. Plain Enter, merging
 * with neighbours and list handling come from WorkItemLayouterKeyDownHandler.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.impl.commands.MarkUnmarkWICommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitWorkItemPartCommand;

import org.jetbrains.annotations.NotNull;

public class WorkItemLayouterDescriptionKeyDownHandler extends WorkItemLayouterKeyDownHandler {
    @NotNull
    private final WorkItemPart part;

    @NotNull
    private final WorkItemLayouterBase layouter;

    public WorkItemLayouterDescriptionKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull WorkItemPart part,
                                                     @NotNull DleModel model, @NotNull WorkItemLayouterBase layouter) {
        super(event, selectedRange, part, model);
        this.part = part;
        this.layouter = layouter;
    }

    @Override
    protected void handleShiftEnter() {
        // A line break is inserted only when handleInsideCaptionParagraph returns false, meaning
        // the caret was not handled as being in a caption paragraph.
        if (!handleInsideCaptionParagraph()) {
            insertNewLine();
        }
    }

    @Override
    protected void handleCtrlEnter() {
        // Ctrl+Enter does nothing while a selection spans content, so a range is never split.
        if (!selectedRange.isCollapsed()) {
            return;
        }

        if (part.isEditable()) {
            if (layouter.isEmpty()) {
                // When the description is empty there is nothing to split, so a hybrid
                // MarkUnmarkWICommand with argument 0 runs instead.
                model.getCommandStack().executeHybridCommand(new MarkUnmarkWICommand(model, 0));
            } else {
                model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(model, part, selectedRange.getStart(), layouter.getContentRange()));
            }
        } else {
            // A non-editable part is split at the end of its content range rather than at the
            // caret, since the caret position cannot be used there.
            model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(model, part, layouter.getContentRange().getEnd(), layouter.getContentRange()));
        }
    }


    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        // Delete and Backspace may only affect the description range, which protects the
        // surrounding non-editable elements.
        return new ImmutableStrictList<HtmlRange>(layouter.getContentRange());
    }
}
