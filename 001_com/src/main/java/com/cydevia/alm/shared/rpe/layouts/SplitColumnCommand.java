/*
 * Undoable command that splits a column by inserting a new column right after it. It is applied
 * once at construction.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

class SplitColumnCommand extends AbstractRpeLayoutAction {

	@NotNull
	private final RpeColumnLayoutColumn.Reference columnReference;
	private Double widthBefore;

	SplitColumnCommand(@NotNull RpeColumnLayoutColumn.Reference columnReference, @NotNull RpeEventContext context) {
		this.columnReference = columnReference;
		executeImpl(context);
	}

	private void executeImpl(@NotNull RpeEventContext context) {
		RpeColumnLayout columnLayout = context.getLayout();
		RpeColumnLayoutColumn column = columnReference.get(columnLayout);
		// Recorded on every run, redo included, so undo restores the width the column had just
		// before the latest split.
		this.widthBefore = column.getWidth();
		RpeColumnLayoutColumn newColumn = column.insertColumnAfter(context);
		assignSameParagraphId(newColumn);
	}

	@Override
	public void undo(@NotNull RpeEventContext context) {
		RpeColumnLayout columnLayout = context.getLayout();
		// The inserted column sits right after the split one in the same row. For example,
		// splitting row 0, column 2 adds row 0, column 3, which undo removes before it restores
		// column 2's width.
		RpeColumnLayoutColumn.Reference newColumnReference = new RpeColumnLayoutColumn.Reference(columnReference.rowIndex,
				columnReference.columnIndex + 1);
		RpeColumnLayoutColumn newColumn = newColumnReference.get(columnLayout);
		newColumn.remove(context);
		RpeColumnLayoutColumn column = columnReference.get(columnLayout);
		column.setWidth(widthBefore, context);
	}

	@Override
	public void redo(@NotNull RpeEventContext context) {
		executeImpl(context);
	}
}
