/*
 * Undoable command that flips whether one column renders for a given target. It is applied once at
 * construction.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

class SetColumnRenderTargetCommand implements CommonUndoableCommand<RpeEventContext> {

	@NotNull
	private final RpeColumnLayoutColumn.Reference columnReference;
	@NotNull
	private final RpeColumnLayoutColumn.ColumnRenderTarget target;

	SetColumnRenderTargetCommand(@NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeEventContext context, @NotNull RpeColumnLayoutColumn.ColumnRenderTarget target) {
		this.columnReference = columnReference;
		this.target = target;
		executeImpl(context);
	}

	/**
	 * Toggles the flag from its current state, so undo and redo run the same step: one flip sets
	 * it and the next clears it. The column is looked up by its row and column index on each run.
	 */
	private void executeImpl(@NotNull RpeEventContext context) {
		RpeColumnLayout columnLayout = context.getLayout();
		RpeColumnLayoutColumn column = columnReference.get(columnLayout);
		column.setRenderTarget(this.target, !column.hasRenderTarget(this.target));
	}

	@Override
	public void undo(@NotNull RpeEventContext context) {
		executeImpl(context);
	}

	@Override
	public void redo(@NotNull RpeEventContext context) {
		executeImpl(context);
	}
}
