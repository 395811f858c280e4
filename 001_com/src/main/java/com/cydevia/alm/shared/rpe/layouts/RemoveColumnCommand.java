/*
 * Removes a column and can put it back. Before removing, it saves the column's inner HTML and the
 * row's widths, and column.remove reports whether the whole row went away as well. Undo recreates
 * either a row at the original row index or a column at the original column index. It then refills
 * that column with the saved HTML, restores the row's widths and puts the cursor at the start of
 * its first paragraph.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RemoveColumnCommand extends AbstractRpeLayoutAction {

    @NotNull
    private final RpeColumnLayoutColumn.Reference columnReference;

    @Nullable
    private String columnContent;

    /**
     * Widths of the whole row before removal, including the removed column, so the count matches
     * again once the column is reinserted.
     */
    private StrictList<Double> widthsBefore;

    /**
     * Result of column.remove. Undo uses it to choose between recreating a row and recreating a
     * column.
     */
    private boolean rowDeleted;

    RemoveColumnCommand(@NotNull final RpeColumnLayoutColumn.Reference columnReference, @NotNull final RpeEventContext context) {
        this.columnReference = columnReference;
        executeImpl(context);
    }

    private void executeImpl(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        RpeColumnLayoutColumn column = this.columnReference.get(layout);
        RpeColumnLayoutRow row = column.row;
        // Saved before the remove call, while the column's container still holds its content.
        this.columnContent = column.container.getInnerHtml();
        this.widthsBefore = row.getColumnWidths();
        this.rowDeleted = column.remove(context);
    }

    @Override
    public void undo(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();

        RpeColumnLayoutRow row;
        RpeColumnLayoutColumn column;
        if (this.rowDeleted) {
            int size = layout.rows.size();
            // If another row now sits at the old index, the new row is inserted before it and so
            // lands on that index. Otherwise the removed row was the last one, and the new row is
            // appended after the current last row.
            if (this.columnReference.rowIndex < size) {
                RpeColumnLayoutRow referenceRow = layout.rows.get(this.columnReference.rowIndex);
                row = referenceRow.insertRowBefore(context);
            } else {
                RpeColumnLayoutRow referenceRow = layout.rows.getLast();
                row = referenceRow.insertRowAfter(context);
            }
            // The content goes into the first column of the recreated row.
            column = row.getFirstColumn();
        } else {
            row = layout.rows.get(this.columnReference.rowIndex);
            int size = row.columns.size();
            // Columns follow the same rule. For example, after column 2 of 3 is removed, 2 columns
            // remain, index 2 is not below 2, and the new column is inserted after column 1.
            if (this.columnReference.columnIndex < size) {
                RpeColumnLayoutColumn nearestColumn = this.columnReference.get(layout);
                column = nearestColumn.insertColumnBefore(context);
            } else {
                RpeColumnLayoutColumn nearestColumn = row.columns.getLast();
                column = nearestColumn.insertColumnAfter(context);
            }
        }

        column.container.setInnerHtml(this.columnContent);
        // Applied after the reinsert, when the row again has as many columns as the saved widths.
        row.setColumnWidths(this.widthsBefore, context);
        column.getFirstParagraph().getSelectionHelper().moveCursor(context).toStart();
    }

    @Override
    public void redo(@NotNull final RpeEventContext context) {
        this.executeImpl(context);
    }
}
