/*
 * Renders a ListEditorModel into a SharedGrid and rebuilds that grid in place on demand. create
 * builds the grid, applies style names from the UI mode and the column model, and then calls
 * updateGrid. updateGrid resizes the grid and fills an optional title row, one row per data row
 * with an optional delete column, and a last row handed to the model's adding row. create must run
 * before updateGrid or update, because both use the grid field it sets. Delete buttons and the
 * adding row's callback both call updateGrid again.
 */
package com.cydevia.alm.shared.editor;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel.ListEditorAddingRow;
import com.cydevia.alm.shared.editor.ListEditorModel.ListEditorColumnModel;
import com.cydevia.alm.shared.editor.ListEditorModel.ListEditorRowModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared component to display editable lists ("simple tables"). Selecting and sorting cannot be done on such tables.
 * The focus is on editing the data.
 *
 */
public class ListEditor {

    @NotNull
    public static final String DELETE_ICON = "/cydevia/ria/images/control/tableMinus.png";

    @NotNull
    public static final String ADD_ICON = "/cydevia/ria/images/control/tablePlus.png";

    @NotNull
    private ListEditorModel model;

    @NotNull
    private UiContext context;

    /**
     * Null until create runs.
     */
    private SharedGrid grid;

    /**
     * Looks up the grid's row count on every getCell call, so it always addresses whatever the
     * last row is after the grid has been resized.
     */
    public static class LastRow {

        @NotNull
        private final SharedGrid grid;

        public LastRow(@NotNull SharedGrid grid) {
            this.grid = grid;
        }

        @NotNull
        public SharedGridCell getCell(int position) {
            return grid.getCell(grid.getRowCount() - 1, position);
        }

    }

    /**
     * Lets an adding row ask the editor to rebuild after it has changed the data.
     */
    public static interface UpdateCallback {

        void updateGrid();
    }

    public ListEditor(@NotNull ListEditorModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;
    }

    @NotNull
    public SharedWidget create() {
        this.grid = context.create().composite().grid() //
                .setStylePrimaryName("cydevia-ListEditor-grid") //
                .ensureDebugId("listEditorGrid");

        // Compact mode replaces the high and low styles; the lines and fixed-layout styles are
        // added in either mode.
        if (context.uiMode().isCompact()) {
            grid.addStyleName("cydevia-ListEditor-grid-compact");
        } else {
            if (model.getColumnModel().isHigh()) {
                grid.addStyleName("cydevia-ListEditor-grid-high");
            } else {
                grid.addStyleName("cydevia-ListEditor-grid-low");
            }
        }

        if (model.getColumnModel().hasLines()) {
            grid.addStyleName("cydevia-ListEditor-grid-withLines");
        }

        if (model.getColumnModel().isFixedLayout()) {
            grid.addStyleName("cydevia-ListEditor-grid-fixed");
        }

        return updateGrid();
    }

    @NotNull
    public SharedGrid updateGrid() {
        // Index of the next grid row to fill: it is 0 here and becomes 1 once a title row has been
        // written.
        int rowNum = 0;

        // The resize must come first so that every getCell index used below exists.
        setGridSize(grid);

        final ListEditorColumnModel columnModel = model.getColumnModel();
        final List<String> ids = columnModel.getIds();

        if (displayTitle()) {
            // The column index i is used even when a label is skipped, so title cells stay aligned
            // with the data columns beneath them.
            for (int i = 0; i < ids.size(); i++) {
                final String id = ids.get(i);
                final String label = columnModel.getLabel(id);
                if (label != null && columnModel.showLabel(id)) { // columns without label aren't displayed at all
                    final SharedGridCell cell = grid.getCell(rowNum, i);
                    cell.setWidget(context.create().simple().label(label).setStylePrimaryName("cydevia-ListEditor-columnLabel"));

                    if (columnModel.isExpandable(id)) {
                        // Expandable columns share 100 percent equally; for example, three
                        // expandable columns get 100.0 / 3, about 33.3 percent each.
                        cell.setWidthPercent(computeExpandableWidths());
                    }
                }
            }
            if (columnModel.hasRemovableRows()) {
                // The delete column always sits at index ids.size(), directly after the data
                // columns.
                final SharedGridCell cell = grid.getCell(rowNum, ids.size());
                // for columns with no label set at least width to avoid extra space
                cell.setWidthPixel(16d);
            }
            rowNum++;
        }

        final List<ListEditorRowModel> rows = model.getDataSource().getRows();

        for (final ListEditorRowModel row : rows) {
            for (int i = 0; i < ids.size(); i++) {
                final SharedGridCell cell = grid.getCell(rowNum, i);
                final String id = ids.get(i);
                final SharedWidget<?> widget = row.getCell(id);
                if (widget != null) {
                    cell.setWidget(widget);
                }

                if (columnModel.isExpandable(id)) {
                    cell.setWidthPercent(computeExpandableWidths());
                }

                final int size = columnModel.getSize(id);
                // A size of -1 means no pixel width. When a column is both expandable and sized,
                // the pixel width is set after the percentage.
                if (size != -1) {
                    cell.setWidthPixel(size);
                }
            }

            // Rows that are not removable leave their delete cell empty.
            if (columnModel.hasRemovableRows() && row.isRemovable()) {
                final SharedGridCell cell = grid.getCell(rowNum, ids.size());
                cell.setWidget(createDeleteButton(row, rowNum));
                cell.setWidthPixel(16d);
            }

            rowNum++;
        }

        final ListEditorAddingRow addingRow = model.getAddingRow();
        if (addingRow != null) {
            // setGridSize reserved one extra row, so the last row is the one handed to the adding
            // row. Its callback rebuilds the grid and scrolls the first cell of the new last row
            // into view.
            final LastRow lastRow = new LastRow(grid);
            addingRow.createAddingRow(lastRow, new UpdateCallback() {

                @Override
                public void updateGrid() {
                    ListEditor.this.updateGrid();
                    lastRow.getCell(0).scrollIntoView();
                }
            });
        }

        return grid;

    }

    @NotNull
    SharedButton createDeleteButton(@NotNull final ListEditorRowModel row, final int rowNum) {

        return context.create().button().plain() //
                .setIcon(DELETE_ICON) //
                .setStylePrimaryName("cydevia-ListEditor-grid-deleteButton") //
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        model.getDataSource().removeRow(row);
                        grid.removeRow(rowNum);
                        updateGrid();
                    }
                });
    }

    /**
     * For example, with labels shown, 3 data rows, 2 columns, removable rows and an adding row:
     * rows = 1 + 3 + 1 = 5 and cols = 2 + 1 = 3.
     */
    private void setGridSize(@NotNull SharedGrid grid) {
        int rows = 0;
        int cols = 0;

        if (displayTitle()) {
            rows++; // add one for titles
        }

        rows += model.getDataSource().getRows().size();

        final ListEditorColumnModel columnModel = model.getColumnModel();
        cols = columnModel.getIds().size();

        if (columnModel.hasRemovableRows()) {
            cols++; // add one for delete column
        }

        if (model.getAddingRow() != null) {
            // add one for create row
            rows++;
        }

        grid.resize(rows, cols);
    }

    private boolean displayTitle() {
        // Titles appear only when the column model has labels and there is at least one data row
        // or an adding row, so an empty list without an adding row shows no header.
        return ((model.getColumnModel().hasLabels()) && (model.getAddingRow() != null || model.getDataSource().getRows().size() != 0));
    }

    private double computeExpandableWidths() {
        return 100.0 / model.getColumnModel().getNumExpandableColumns();
    }

    @NotNull
    public ListEditorModel getModel() {
        return model;
    }

    /**
     * Refreshes the data source first, so the rebuilt grid shows its updated rows.
     */
    public void update() {
        model.getDataSource().update();
        updateGrid();
    }

}
