/*
 * Button that turns a click into an RteCommand built by the subclass and runs it through the
 * editor's undo stack, inside the editor's context.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleActionToolbarButton extends RichTextToolbarButton<RteEventContext> {
	@NotNull
	private final RichTextEditor editor;

	public SimpleActionToolbarButton(@Nullable final String iconUrl, @Nullable final String tooltip, @NotNull final RichTextEditor editor) {
		this(iconUrl, tooltip, editor, null);
	}
	
	public SimpleActionToolbarButton(@Nullable final String iconUrl, @Nullable final String tooltip, @NotNull final RichTextEditor editor, @Nullable final String debugId) {
		super(iconUrl, tooltip, debugId);
		this.editor = editor;
	}

	/**
	 * Leaves the button state unchanged, so the button keeps the disabled state from createButton
	 * unless a subclass overrides update or calls setEnabled.
	 */
	@Override
	public void update(@NotNull final RteEventContext eventContext) {
	}

	@Override
	protected void execute() { 
		this.editor.executeInContext(new RunnableInContext<RteEventContext>() {
			@Override
			public void run(@NotNull RteEventContext context) {
				// The command is built from the context passed in at run time and is handed to the
				// undo stack rather than run directly.
				SimpleActionToolbarButton.this.editor.getUndoStack().execute(createCommand(context));
			}
		});		
	}	
	
	protected abstract RteCommand createCommand(@NotNull final RteEventContext eventContext);
}
