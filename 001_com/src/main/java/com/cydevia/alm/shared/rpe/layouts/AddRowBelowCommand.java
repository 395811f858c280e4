/*
 * Inserts a row below the row holding a referenced column, and undoes this by removing the row
 * just after the referenced row index. The insert runs in the constructor and runs again on redo,
 * and the new row's first paragraph keeps the id from the first run.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

class AddRowBelowCommand extends AbstractRpeLayoutAction {

    @NotNull
    private final RpeColumnLayoutColumn.Reference columnReference;

    AddRowBelowCommand(@NotNull final RpeColumnLayoutColumn.Reference columnReference, @NotNull final RpeEventContext context) {
        this.columnReference = columnReference;
        // Constructing the command already applies the change to the layout.
        this.executeImpl(context);
    }

    private void executeImpl(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        RpeColumnLayoutColumn column = this.columnReference.get(layout);
        RpeColumnLayoutRow newRow = column.row.insertRowAfter(context);
        assignSameParagraphId(newRow.getFirstColumn());
    }

    @Override
    public void undo(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        // The new row follows the referenced row. For example, with a reference in row 2 the new
        // row is at index 3, which is the one removed here.
        layout.rows.get(this.columnReference.rowIndex + 1).remove(context);
    }

    @Override
    public void redo(@NotNull final RpeEventContext context) {
        this.executeImpl(context);
    }

}
