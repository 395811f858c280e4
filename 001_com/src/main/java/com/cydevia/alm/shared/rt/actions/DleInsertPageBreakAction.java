/*
 * Formatting action that inserts a page break part into a DleModel, before the part at the current
 * selection. Executing it runs in the model's context with focus and pushes a command onto the
 * model's command stack. That command creates the part, records it in the transaction and moves
 * the cursor. The action is always enabled, never toggled, and reports neither a selection range
 * nor parts to change.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertPageBreakAction implements FormattingAction {

	@NotNull
	private final DleModel model;

	public DleInsertPageBreakAction(@NotNull final DleModel model) {
		this.model = model;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isToggled() {
		// Never toggled, so execute ignores its toggled argument.
		return false;
	}

	@Override
	public void execute(final boolean toggled) {
		// Nothing is inserted directly here: the runnable given to withFocus pushes a command, and
		// the insertion happens when that command executes.
		executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {

			@Override
			public void run(@NotNull final CommonEventContextWithParts context) {
				model.getCommandStack().executeCommand(new CommonCommand() {

					@Override
					public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
						// No precondition is checked, so the command always goes on to execute.
						return true;
					}

					@Override
					public void execute(@NotNull final CommonCommandTransaction transaction) {
						// The context is read again from the transaction, shadowing the runnable's
						// own, so the selection used is the one the transaction holds.
						CommonEventContextWithParts context = transaction.getEventContext();
						CommonRichTextPart referencePart = null;
						CommonSelectionWithParts selection = context.getSelection();
						// The reference part is the part holding the selection, or the start part
						// of a selection of parts. Any other selection leaves it null, and null is
						// passed on to createBefore as is.
						if (selection instanceof SelectionInsideEditablePart) {
							referencePart = ((RichTextSelectionInsidePart) selection).getPart();
						} else if (selection instanceof SelectionOfParts) {
							referencePart = ((SelectionOfParts) selection).getStartPart();
						}
						DlePart part = ((DleParts) context.getParts()).createBefore((DlePart) referencePart)
								.pageBreak(transaction.getEventContext().getUiContext());
						transaction.partCreated(part);
						context.setCursorOnNextAppropriatePlace(transaction, null, part);
					}
				});
			}
		});
	}

    private CommonInContextExecutor executeInContext() {
    	return this.model.executeInContext();
    }

	@Override
	@Nullable
	public HtmlRange getRangeForSelection() {
		// Null keeps this action out of the range union that a composite builds.
		return null;
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
		return ImmutableStrictList.EMPTY;
	}
}
