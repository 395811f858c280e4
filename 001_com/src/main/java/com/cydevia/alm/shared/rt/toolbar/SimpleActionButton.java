/*
 * Button whose enabled state and action come from a FormattingAction that the subclass builds for
 * a given event context. Each update builds a fresh action only to read isEnabled. A click builds
 * another action inside the model's context with focus and executes it.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleActionButton extends RichTextToolbarButton<CommonEventContextWithParts> {
	@NotNull
	private final CommonModel model;

	public SimpleActionButton(@NotNull final String iconUrl, @Nullable final String tooltip, @Nullable final String debugId, @NotNull final CommonModel model) {
		super(iconUrl, tooltip, debugId);
		this.model = model;
	}
	
	@NotNull
	private CommonInContextExecutor executeInContext() {
		return this.model.executeInContext();
	}	
	
	@NotNull
	protected abstract FormattingAction createAction(@NotNull final CommonEventContextWithParts eventContext);
	
	@Override
	public void update(@NotNull final CommonEventContextWithParts eventContext) {
		// The action built here is used only to read isEnabled and is then dropped; nothing is
		// executed.
		final FormattingAction action = createAction(eventContext);
		setEnabled(action.isEnabled());
	}

	@Override
	protected void execute() {
		executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
			@Override
			public void run(@NotNull final CommonEventContextWithParts context) {
				// Built from the context handed to the runnable, not the one from the last update,
				// so it reflects the state at the moment of the click.
				final FormattingAction action = createAction(context);
				action.execute(false);
			}
		});
	}

}
