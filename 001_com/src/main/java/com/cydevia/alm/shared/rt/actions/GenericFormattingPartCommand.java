/*
 * Wraps a GenericFormattingAction and one value as a command on the model's command stack. prepare
 * registers each part the action reports for change and always proceeds; execute applies the value
 * and stores the resulting range in the event context as the new selection range.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

/**
 * Just execute formatting and update parts.
 */
public class GenericFormattingPartCommand<T> implements CommonCommand {
	private final GenericFormattingAction<T> action;
	private final T value;

	public GenericFormattingPartCommand(@NotNull final GenericFormattingAction<T> action, final T value) {
		this.action = action;
		this.value = value;
	}

	@Override
	public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
		// Parts are registered in prepare, before execute changes any HTML inside them.
		for (CommonRichTextPart part : action.getPartsForChange()) {
			transaction.partForChange(part);
		}
		return true;
	}

	@Override
	public void execute(@NotNull final CommonCommandTransaction transaction) {
		// action.execute returns null when the action has no ranges, so the stored range may be
		// null.
		transaction.getEventContext().setHtmlRange(action.execute(value));
	}

	public static <T> void execute(@NotNull final CommonModel model, @NotNull final GenericFormattingAction<T> action, final T value) {
		// A disabled action, one with no ranges, never reaches the command stack.
		if (action.isEnabled()) {
			model.getCommandStack().executeCommand(new GenericFormattingPartCommand<>(action, value));
		}
	}
}
