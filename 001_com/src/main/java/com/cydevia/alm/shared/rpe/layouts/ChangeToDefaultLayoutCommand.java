/*
 * Reshapes the layout to match a preset. It first snapshots the root element's inner HTML. It then
 * adds rows until the preset's row count is reached. Next, for each preset row it adds or merges
 * columns to match the preset and applies the preset widths. Finally it merges any surplus rows
 * into the last kept row. Undo does not reverse these steps one by one; it restores the HTML
 * snapshot and resets the layout. Redo runs the whole sequence again.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.rpe.RpeEventContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeToDefaultLayoutCommand extends AbstractRpeLayoutAction {

    @NotNull
    private final DefaultLayout defaultLayout;

    /**
     * Number of rows in the preset, counted by DefaultLayout.getRowSize.
     */
    private final int targetRowSize;

    @Nullable
    private String contentBefore;

    public ChangeToDefaultLayoutCommand(@NotNull final RpeEventContext context, @NotNull final DefaultLayout defaultLayout) {
        this.defaultLayout = defaultLayout;
        this.targetRowSize = defaultLayout.getRowSize();
        this.executeImpl(context);
    }

    private void executeImpl(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        // Taken before any change. Each redo overwrites it with the content current at that
        // moment.
        this.contentBefore = layout.rootElement.getInnerHtml();

        // The order matters. Rows are added first so every preset row exists before columns are
        // fitted. Surplus rows are merged last, after each kept row has received its widths.
        addRowsIfNeeded(context, layout);
        createOrMergeColumnsInRows(context, layout);
        mergeRowsIfNeeded(context, layout);
    }

    private void addRowsIfNeeded(@NotNull final RpeEventContext context, @NotNull final RpeColumnLayout layout) {
        // Starts from the current row count, so nothing is added when the layout already has
        // enough rows. Each new row goes after the previous last row, which relies on the layout
        // having at least one row.
        for (int i = layout.rows.size(); i < this.targetRowSize; i++) {
            RpeColumnLayoutRow lastRow = layout.rows.get(i - 1);
            RpeColumnLayoutRow newRow = lastRow.insertRowAfter(context);
            assignSameParagraphId(newRow);
        }
    }

    private void createOrMergeColumnsInRows(@NotNull final RpeEventContext context, @NotNull final RpeColumnLayout layout) {
        int currentRowSize = layout.rows.size();
        for (int i = 0; i < currentRowSize && i < this.targetRowSize; i++) {
            // For example, with H_70_30 row 0 yields the widths 70 and 30.
            StrictList<Double> widths = this.defaultLayout.getWidthsInRow(i);
            RpeColumnLayoutRow row = layout.rows.get(i);
            // Snapshot of the row's columns taken before any insert or merge. The merge loop below
            // indexes this snapshot, not the live list that changes while columns are merged.
            List<RpeColumnLayoutColumn> columns = row.columns.toArrayList();

            // Adds columns when the row has fewer than the preset. For example, one column against
            // the widths 70 and 30 inserts one column after column 0. The live row.columns is read
            // so that j-1 is the column just added.
            for (int j = columns.size(), widthCount = widths.size(); j < widthCount; j++) {
                RpeColumnLayoutColumn lastColumn = row.columns.get(j - 1);
                RpeColumnLayoutColumn newColumn = lastColumn.insertColumnAfter(context);
                assignSameParagraphId(newColumn);
            }

            // Merges every surplus column into the last kept one. For example, three columns
            // against the widths 50 and 50 merges column 2 into column 1.
            for (int k = widths.size(), currentColumnCount = columns.size(); k < currentColumnCount; k++) {
                RpeColumnLayoutColumn targetColumn = columns.get(widths.size() - 1);
                RpeColumnLayoutColumn currentColumn = columns.get(k);
                targetColumn.merge(context, currentColumn);
            }

            // Applied after the adding and merging, when the row's column count equals the number
            // of preset widths.
            row.setColumnWidths(widths, context);
        }
    }

    private void mergeRowsIfNeeded(@NotNull final RpeEventContext context, @NotNull final RpeColumnLayout layout) {
        List<RpeColumnLayoutRow> rows = layout.rows.toArrayList();
        // Every row beyond the preset's count is merged into row targetRowSize-1, taken from a
        // snapshot of the rows made before merging began.
        for (int i = this.targetRowSize, currentRowSize = layout.rows.size(); i < currentRowSize; i++) {
            RpeColumnLayoutRow targetRow = rows.get(this.targetRowSize - 1);
            RpeColumnLayoutRow currentRow = rows.get(i);
            targetRow.merge(context, currentRow);
        }
    }

    @Override
    public void undo(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        // Replaces the whole content with the snapshot, after which the layout is reset.
        layout.rootElement.setInnerHtml(this.contentBefore);

        // TODO What if undo refers to any element inside of innerHTML changed above??? and cursor positions???
        layout.reset();
    }

    @Override
    public void redo(@NotNull final RpeEventContext context) {
        this.executeImpl(context);
    }

}
