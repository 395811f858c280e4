/*
 * Handles key presses for the title, description and test steps layout, building on the shared
 * test-steps key handling. For Enter variants with a collapsed caret, it uses the layouter's title
 * and description ranges to choose between toggling the work item mark, splitting the title into
 * the description, and splitting the whole part. It also blocks deletion of selections that span
 * the title and the description, and lists the ranges that delete or backspace may touch.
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

public class WorkItemLayouterTitleDescriptionAndTestStepsKeyDownHandler
        extends WorkItemLayouterWithTestStepsKeyDownHandler<WorkItemLayouterTitleDescriptionAndTestSteps> {
    public WorkItemLayouterTitleDescriptionAndTestStepsKeyDownHandler(final @NotNull AbstractEvent event,
                                                                     final @NotNull HtmlRange selectedRange,
                                                                     final @NotNull WorkItemPart part,
                                                                     final @NotNull DleModel model,
                                                                     final @NotNull WorkItemLayouterTitleDescriptionAndTestSteps layouter) {
        super(event, selectedRange, part, model, layouter);
    }

    /**
     * Returning true marks the key as handled, so a selection that crosses from the title into the
     * description is left untouched. All other cases go to the superclass.
     */
    @Override
    protected boolean handleOutsideSpecialElements() {
        // a selection that starts in the title and ends in the description is not deleted
        if (!selectedRange.isCollapsed()) { // this is not collapsed range.
            if (selectedRange.intersect(layouter.getTitleRange()) != null) { //intersects title.
                if (selectedRange.intersect(layouter.getDescriptionRange()) != null) {
                    return true; //we do not allow deleting this range.
                }
            }
        }
        return super.handleOutsideSpecialElements();
    }

    /**
     * Acts only on a collapsed caret in an editable part. An empty layouter toggles the work item
     * mark. A caret in the title splits the title field, moving the text after the caret into the
     * description. Anywhere else uses the inherited Enter handling.
     */
    @Override
    protected void handleNormalEnter() {
        if (selectedRange.isCollapsed()) {
            final HtmlRange titleRange = layouter.getTitleRange();
            final HtmlRange descriptionRange = layouter.getDescriptionRange();
            if (part.isEditable()) {
                if (layouter.isEmpty()) {
                    executeMarkUnmarkWICommand();
                } else if (selectedRange.intersect(titleRange) != null) {
                    executeSplitTitle(titleRange, descriptionRange);
                } else {
                    super.handleNormalEnter();
                }
            }
        }
    }

    /**
     * In an editable part, a caret outside the title splits the part at the caret, while a caret
     * in the title does nothing. In a non-editable part, the split point is always the end of the
     * description, wherever the caret is.
     */
    @Override
    protected void handleCtrlEnter() {
        if (selectedRange.isCollapsed()) {
            final HtmlRange titleRange = layouter.getTitleRange();
            final HtmlRange descriptionRange = layouter.getDescriptionRange();
            if (part.isEditable()) {
                if (layouter.isEmpty()) {
                    executeMarkUnmarkWICommand();
                } else if (selectedRange.intersect(titleRange) == null) {
                    model.getCommandStack().executeCommand(
                        new SplitWorkItemPartCommand(model, part, selectedRange.getStart(), descriptionRange));
                }
            } else {
                // not editable: split after the description
                model.getCommandStack().executeCommand(
                    new SplitWorkItemPartCommand(model, part, descriptionRange.getEnd(), descriptionRange));
            }
        }
    }

    /**
     * The first block matches Enter for an empty layouter and for a caret in the title. The second
     * block runs on every call, even after a split. When the selection lies within the description
     * and not in a caption paragraph, it inserts a line break.
     */
    @Override
    protected void handleShiftEnter() {

        if (selectedRange.isCollapsed()) {
            final HtmlRange titleRange = layouter.getTitleRange();
            final HtmlRange descriptionRange = layouter.getDescriptionRange();

            if (part.isEditable()) {
                if (layouter.isEmpty()) {

                    executeMarkUnmarkWICommand();
                } else if (selectedRange.intersect(titleRange) != null) {

                    executeSplitTitle(titleRange, descriptionRange);
                }
            }
        }

        final HtmlRange contentRange = layouter.getDescriptionRange();
        if (contentRange.analyze().containsRange(selectedRange)
                && !handleInsideCaptionParagraph()) {

            insertNewLine();
        }
    }

    /**
     * The title is split at the caret, and the text after it is moved to the start of the
     * description.
     */
    private void executeSplitTitle(final HtmlRange titleRange, final HtmlRange descriptionRange) {
        model.getCommandStack().executeCommand(
            new SplitWorkItemFieldCommand(part, selectedRange.getStart(), titleRange, descriptionRange.getStart()));
    }

    /**
     * The command runs through the command stack's hybrid execution path.
     */
    private void executeMarkUnmarkWICommand() {
        model.getCommandStack().executeHybridCommand(new MarkUnmarkWICommand(model, 0));
    }

    /**
     * Lists the three editable regions in document order: title, description, test steps.
     */
    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        return new ImmutableStrictList<HtmlRange>(new HtmlRange[] {
            layouter.getTitleRange(),
            layouter.getDescriptionRange(),
            layouter.getTestStepsRange() });
    }

    @Override
    @NotNull
    protected HtmlRange getTestStepsRange() {
        return layouter.getTestStepsRange();
    }

}
