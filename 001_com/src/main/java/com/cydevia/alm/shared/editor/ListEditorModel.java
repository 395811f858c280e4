/*
 * Bundles the column model and data source that ListEditor renders, together with an optional
 * adding row, a list of change handlers and a live-update flag. The adding row is requested once,
 * in the constructor, from the data source; a data source that returns null leaves the editor
 * without an adding row. handleChange notifies the registered handlers in the order they were
 * added, and the builder-style setters return the model so that calls can be chained.
 */
package com.cydevia.alm.shared.editor;

import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListEditorModel {

    /**
     * Drives the layout in ListEditor: getIds fixes the column order, and a title is shown only
     * when getLabel is non-null and showLabel is true.
     */
    public static interface ListEditorColumnModel {

        @NotNull
        List<String> getIds();

        @Nullable
        String getLabel(@NotNull String id);

        boolean isExpandable(@NotNull String id);

        int getNumExpandableColumns();

        boolean hasLabels();

        boolean isHigh();

        boolean hasLines();

        /**
         * Returning -1 means the column gets no pixel width.
         */
        int getSize(@NotNull String id);

        boolean showLabel(@NotNull String id);

        boolean hasRemovableRows();

        boolean isFixedLayout();
    }

    public static interface ListEditorRowModel {

        /**
         * A null widget leaves that grid cell empty.
         */
        @Nullable
        SharedWidget<?> getCell(@NotNull String id);

        @Nullable
        String getCellValue(@NotNull String id);

        /**
         * Decides whether the row gets a delete button, and only when hasRemovableRows is true.
         */
        boolean isRemovable();

        boolean isRemoved();

        boolean isNew();

        void remove();

    }

    public static interface ListEditorDataSource {

        /**
         * These are the rows ListEditor displays and counts when it sizes the grid.
         */
        @NotNull
        List<ListEditorRowModel> getRows();

        /**
         * @return the list of all rows (even with status <code>removed</code>)
         */
        @NotNull
        List<ListEditorRowModel> getRowsIncludingRemoved();

        /**
         * Called when a new row has been added by cell editors (but not by basic {@link ListEditorAddingRow}). Can be used to register the new
         * row.
         *
         */
        @Nullable
        ListEditorRowModel addRow(@NotNull ListEditorRowModel row);

        /**
         * Called by a delete button before the grid row is removed and the grid is rebuilt.
         */
        void removeRow(@NotNull ListEditorRowModel row);

        @Nullable
        ListEditorAddingRow createAddingRow(@NotNull final ListEditorModel model);

        /**
         * Called by ListEditor.update before the grid is rebuilt.
         */
        void update();

        @Nullable
        ListEditorModel getModel();

    }

    public static interface ListEditorAddingRow {

        void createAddingRow(@NotNull final ListEditor.LastRow lastRow, @NotNull final ListEditor.UpdateCallback updateCallback);

    }

    public ListEditorModel(@NotNull final ListEditorColumnModel columnModel, @NotNull final ListEditorDataSource dataSource) {
        this.columnModel = columnModel;
        this.dataSource = dataSource;
        // columnModel and dataSource are assigned before this call, so the data source can already
        // read them from the model here, while getAddingRow still returns null at this point.
        this.addingRow = dataSource.createAddingRow(this);
    }

    @NotNull
    private final ListEditorColumnModel columnModel;

    @NotNull
    private final ListEditorDataSource dataSource;

    @Nullable
    private final ListEditorAddingRow addingRow;

    /**
     * The listener interface for adding a change listener to this model.
     *
     */
    public interface ChangeHandler {
        void handleChange();
    }

    /**
     * Duplicate registrations are allowed, and removeChangeHandler removes only the first matching
     * entry.
     */
    @NotNull
    private List<ChangeHandler> handlers = new ArrayList<ChangeHandler>();

    /**
     * Package-private and false by default; it is changed only through setLiveUpdate or directly
     * from within this package.
     */
    boolean liveUpdate;

    @NotNull
    public ListEditorColumnModel getColumnModel() {
        return columnModel;
    }

    @NotNull
    public ListEditorDataSource getDataSource() {
        return dataSource;
    }

    @Nullable
    public ListEditorAddingRow getAddingRow() {
        return addingRow;
    }

    @NotNull
    public ListEditorModel addChangeHandler(@NotNull ChangeHandler handler) {
        handlers.add(handler);

        return this;
    }

    @NotNull
    public ListEditorModel removeChangeHandler(@NotNull ChangeHandler handler) {
        handlers.remove(handler);

        return this;
    }

    public void handleChange() {
        for (ChangeHandler handler : handlers) {
            handler.handleChange();
        }
    }

    @NotNull
    public ListEditorModel setLiveUpdate(boolean liveUpdate) {
        this.liveUpdate = liveUpdate;

        return this;
    }

    public boolean isLiveUpdate() {
        return liveUpdate;
    }

}
