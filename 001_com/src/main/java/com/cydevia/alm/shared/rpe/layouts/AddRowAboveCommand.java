/*
 * Inserts a row above the row holding a referenced column, and undoes this by removing the row at
 * the referenced row index. The insert runs in the constructor and runs again on every redo. The
 * new row's first paragraph keeps the id it received on the first run.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

class AddRowAboveCommand extends AbstractRpeLayoutAction {

    @NotNull
    private final RpeColumnLayoutColumn.Reference columnReference;

    AddRowAboveCommand(@NotNull final RpeColumnLayoutColumn.Reference columnReference, @NotNull final RpeEventContext context) {
        this.columnReference = columnReference;
        // Constructing the command already applies the change to the layout.
        this.executeImpl(context);
    }

    private void executeImpl(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        RpeColumnLayoutColumn column = this.columnReference.get(layout);
        RpeColumnLayoutRow newRow = column.row.insertRowBefore(context);
        assignSameParagraphId(newRow.getFirstColumn());
    }

    @Override
    public void undo(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        // After an insert above, the new row takes the original row index and the old row moves
        // down. For example, with a reference in row 2 the new row sits at 2, so removing row 2
        // drops it.
        layout.rows.get(this.columnReference.rowIndex).remove(context);
    }

    @Override
    public void redo(@NotNull final RpeEventContext context) {
        this.executeImpl(context);
    }

}
