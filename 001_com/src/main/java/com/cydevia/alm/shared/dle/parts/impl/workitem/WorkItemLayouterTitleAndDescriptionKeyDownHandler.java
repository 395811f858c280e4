/*
 * Decides what Enter, Shift+Enter, Ctrl+Enter, Backspace and Delete do in a work item part laid
 * out as a title followed by a description. Each handler re-reads the title and description ranges
 * from the layouter and tests the current selection against them. Edits that split a field or a
 * part go through the model's command stack as commands. Cases that are not special to this layout
 * fall back to the base key-down handler.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.impl.commands.MarkUnmarkWICommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitWorkItemFieldCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitWorkItemPartCommand;

import org.jetbrains.annotations.NotNull;

public class WorkItemLayouterTitleAndDescriptionKeyDownHandler extends WorkItemLayouterKeyDownHandler {

    @NotNull
    private final WorkItemPart part;
    @NotNull
    private final WorkItemLayouterTitleAndDescription layouter;

    public WorkItemLayouterTitleAndDescriptionKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull WorkItemPart part, @NotNull DleModel model,
            @NotNull WorkItemLayouterTitleAndDescription layouter) {
        super(event, selectedRange, part, model);
        this.part = part;
        this.layouter = layouter;
    }

    @Override
    protected boolean handleOutsideSpecialElements() {
        // A non-collapsed selection that touches both the title and the description is reported as
        // handled, and the base handler never sees it; every other selection goes to super.
        if (!selectedRange.isCollapsed()) {
            HtmlRange titleRange = layouter.getTitleRange();
            if (selectedRange.intersect(titleRange) != null) {
                HtmlRange descriptionRange = layouter.getDescriptionRange();
                if (selectedRange.intersect(descriptionRange) != null) {
                    // selection spanning both title and description
                    return true;
                }
            }
        }
        return super.handleOutsideSpecialElements();
    }

    @Override
    protected void handleNormalEnter() {
        // Only a collapsed caret is acted on; Enter with a non-collapsed selection, or in a
        // read-only part, does nothing here.
        if (selectedRange.isCollapsed()) {
            HtmlRange titleRange = layouter.getTitleRange();
            HtmlRange descriptionRange = layouter.getDescriptionRange();

            if (part.isEditable()) {
                // A caret inside the title splits the field at the caret, passing the title range
                // and the description start; a caret elsewhere gets the base Enter behaviour.
                if (selectedRange.intersect(titleRange) != null) {
                    // this will split by enter pressed inside the title

                    model.getCommandStack().executeCommand(
                            new SplitWorkItemFieldCommand(part, selectedRange.getStart(), titleRange, descriptionRange.getStart()));
                } else {
                    super.handleNormalEnter();
                }
            }
        }
    }

    @Override
    protected void handleShiftEnter() {
        if (selectedRange.isCollapsed()) {
            HtmlRange titleRange = layouter.getTitleRange();
            HtmlRange descriptionRange = layouter.getDescriptionRange();

            if (part.isEditable()) {
                if (selectedRange.intersect(titleRange) != null) {
                    // this will split by shift-enter pressed inside the title

                    model.getCommandStack().executeCommand(
                            new SplitWorkItemFieldCommand(part, selectedRange.getStart(), titleRange, descriptionRange.getStart()));
                }
            }
        }
        // This check runs whether or not the split above was executed; a new line is inserted only
        // when the selection lies within the description and is not a caption paragraph.
        HtmlRange contentRange = layouter.getDescriptionRange();
        if (contentRange.analyze().containsRange(this.selectedRange)) { // new line only inside the description
            if (!handleInsideCaptionParagraph()) {
                insertNewLine();
            }
        }
    }

    @Override
    protected void handleCtrlEnter() {
        if (selectedRange.isCollapsed()) {
            HtmlRange titleRange = layouter.getTitleRange();
            HtmlRange descriptionRange = layouter.getDescriptionRange();

            if (part.isEditable()) {
                // An empty layout turns Ctrl+Enter into marking a new work item, through
                // executeHybridCommand instead of executeCommand.
                if (layouter.isEmpty()) {
                    model.getCommandStack().executeHybridCommand(new MarkUnmarkWICommand(model, 0)); // new WI
                } else if (selectedRange.intersect(titleRange) == null) { // ctrl-enter pressed in description => new part
                    model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(model, part, selectedRange.getStart(), descriptionRange));
                }
            } else {
                // A read-only part is split at the end of the description, wherever the caret is.
                model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(model, part, descriptionRange.getEnd(), descriptionRange));
            }
        }
    }

    @Override
    protected boolean handleBackspace() {
        // Backspace with the caret at the very start of the description is swallowed and not
        // passed to the base handler.
        if (selectedRange.isCollapsed() &&
                layouter.descriptionDelegate.isCursorAtStartOfDescription(selectedRange.getStart())) {
            return true;
        }
        return super.handleBackspace();
    }

    @Override
    protected boolean handleDelete() {
        // Delete with the caret at or after the end of the title is swallowed, the mirror case of
        // Backspace above.
        if (selectedRange.isCollapsed() &&
                layouter.isCursorAtEndOfTitle(selectedRange.getStart())) {
            return true;
        }

        return super.handleDelete();
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        // Limits delete and backspace to two ranges, title first and then description.
        return new ImmutableStrictList<>(new HtmlRange[] { layouter.getTitleRange(), layouter.getDescriptionRange() });
    }
}
