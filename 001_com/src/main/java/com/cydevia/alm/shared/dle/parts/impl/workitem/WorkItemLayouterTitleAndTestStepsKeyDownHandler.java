/*
 * Handles key presses for the title-and-test-steps layout, adjusting the base test-steps handler
 * to the boundary between title and steps. A non-collapsed selection spanning both regions is
 * stopped here, Enter splits the part or runs the mark/unmark command, Shift+Enter acts only
 * inside the test steps, and delete or backspace is limited to the title and steps ranges.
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

public class WorkItemLayouterTitleAndTestStepsKeyDownHandler extends WorkItemLayouterWithTestStepsKeyDownHandler<WorkItemLayouterTitleAndTestSteps> {

  public WorkItemLayouterTitleAndTestStepsKeyDownHandler(@NotNull final AbstractEvent event, @NotNull final HtmlRange selectedRange, @NotNull final WorkItemPart part, @NotNull final DleModel model, @NotNull final WorkItemLayouterTitleAndTestSteps layouter) {
    super(event, selectedRange, part, model, layouter);
  }

  @Override
  protected boolean handleOutsideSpecialElements() {
    // A selection spanning both the title and the steps returns true here instead of reaching the
    // base handling.
    if (!this.selectedRange.isCollapsed()) {
      if (this.selectedRange.intersect(this.layouter.getTitleRange()) != null && this.selectedRange.intersect(this.layouter.getTestStepsRange()) != null) {
        return true;
      }
    }
    return super.handleOutsideSpecialElements();
  }

  @Override
  protected void handleNormalEnter() {
    // Enter with a non-collapsed selection does nothing.
    if (this.selectedRange.isCollapsed()) {

      final HtmlRange titleRange = this.layouter.getTitleRange();
      if (this.part.isEditable()) {
        // In an empty editable part, Enter runs MarkUnmarkWICommand as a hybrid command; otherwise
        // the part is split at the caret.
        if (this.layouter.isEmpty()) {
          this.model.getCommandStack().executeHybridCommand(new MarkUnmarkWICommand(this.model, 0));
        }
        else {
          this.model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(this.model, this.part, this.selectedRange.getStart(), titleRange));
        }

      }
      else {
        // In a non-editable part, the split happens at the title end whatever the caret position.
        this.model.getCommandStack().executeCommand(new SplitWorkItemPartCommand(this.model, this.part, titleRange.getEnd(), titleRange));
      }
    }
  }

  @Override
  protected void handleShiftEnter() {
      final HtmlRange contentRange = this.layouter.getTestStepsRange();
      // Shift+Enter acts only when the whole selection lies within the steps; a caption paragraph
      // gets its own handling before a plain new line is inserted.
      if (contentRange.analyze().containsRange(this.selectedRange)) {
        if (!this.handleInsideCaptionParagraph()) {
          this.insertNewLine();
        }
      }
  }

  @Override
  @NotNull
  public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
    // Delete and backspace may act only within these two ranges, title first.
    return new ImmutableStrictList<HtmlRange>(new HtmlRange[] { this.layouter.getTitleRange(), this.layouter.getTestStepsRange() });
  }

  @Override
  @NotNull
  protected HtmlRange getTestStepsRange() {
    return this.layouter.getTestStepsRange();
  }
}
