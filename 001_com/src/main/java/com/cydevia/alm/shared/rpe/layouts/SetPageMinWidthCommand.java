/*
 * Undoable command that changes the page minimum width and applies the new width at construction.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;

import org.jetbrains.annotations.NotNull;

public class SetPageMinWidthCommand implements CommonUndoableCommand<RpeEventContext> {

	@NotNull
	private final RpeModel model;
	private final int newWidth;
	private final int oldWidth;

	public SetPageMinWidthCommand(@NotNull RpeModel model, @NotNull RpeEventContext context, int newWidth) {
		this.model = model;
		this.newWidth = newWidth;
		// Read before execute runs, so undo can restore the width the page had before.
		this.oldWidth = context.getLayout().getPageMinWidth();
		execute(context, newWidth);
	}

	/**
	 * The layout, the content model and the page properties sidebar all receive the same width, so
	 * the three stay in step on execute, undo and redo.
	 */
	private void execute(@NotNull RpeEventContext context, int width) {
		context.getLayout().setPageMinWidth(width);
		this.model.getContentModel().updatePageMinWidth(width);
		this.model.getSidebarModel().getPagePropertiesSidebar().updatePageMinWidth(width);
	}

	@Override
	public void undo(@NotNull RpeEventContext context) {
		execute(context, oldWidth);
	}

	@Override
	public void redo(@NotNull RpeEventContext context) {
		execute(context, newWidth);
	}
}
