/*
 * Builds a query table whose column layout and sort order come from per-user customization data,
 * stored under two ids that subclasses supply. When nothing is stored, it falls back to the
 * subclass defaults. createDefaultColumns reads the columns (stored or generated) and adds a
 * column model for each, then applies sorting. Sorting must come second because sort entries are
 * matched by id against the column models already present. The column-change callback writes the
 * current column list and sort list back, and resetTable clears both stored values before the
 * table is rebuilt.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.ui.shared.customization.CustomizationValueTableColumns;
import com.cydevia.alm.ui.shared.customization.CustomizationValueTableSortColumns;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomizableTable<T> extends JSUIOQueryTable<T> {

    @NotNull
    protected abstract String getColumnsConfigId();

    @NotNull
    protected abstract String getSortConfigId();

    @NotNull
    protected abstract Map<String, ColumnInfo> generateDefaultColumns();

    @Override
    @NotNull
    protected Map<String, ColumnInfo> getDefaultColumns() {
        // The stored value is cast to a list of columns without a type check; null means the user
        // has no saved layout, which selects generateDefaultColumns.
        List<JSTableColumn> userColumns = (List<JSTableColumn>) UICustomizationManager.getData(getColumnsConfigId());
        return userColumns != null ? getColumnInfo(userColumns) : generateDefaultColumns();
    }

    @NotNull
    private Map<String, ColumnInfo> getColumnInfo(@NotNull List<JSTableColumn> userColumns) {
        Map<String, ColumnInfo> result = new LinkedHashMap<>();
        for (JSTableColumn column : userColumns) {
            // Every saved column is made sortable and left-aligned; if a key repeats, the later
            // entry replaces the value but LinkedHashMap keeps the first position, so saved order
            // becomes display order.
            result.put(column.getKey(), new ColumnInfo(column.getKey(), column.getLabel(), column.visible, true,
                    column.width, "left"));
        }
        return result;
    }

    @Override
    protected void createDefaultColumns() {
        Map<String, ColumnInfo> columns = getDefaultColumns();
        for (Map.Entry<String, ColumnInfo> e : columns.entrySet()) {
            // Only the key and label reach the column model here; visibility and width from
            // ColumnInfo are not passed on.
            columnsModel.columns().add(createColumnModel(e.getKey(), e.getValue().label));
        }

        // Must run after the loop, since sort keys are looked up among the column models just
        // added.
        setUserSorting();
    }

    private void setUserSorting() {
        List<JSTableSortColumn> userSorting = (List<JSTableSortColumn>) UICustomizationManager.getData(getSortConfigId());
        // Sorting is rebuilt from scratch on each call rather than appended to.
        columnsModel.sortingColumns().clear();
        if (userSorting == null) {
            // Default keys apply in array order; a key with no matching column is skipped, and the
            // column keeps its current ascending flag.
            for (int i = 0; i < getDefaultSortingKeys().length; i++) {
                String key = getDefaultSortingKeys()[i];
                for (Object element : columnsModel.columns()) {
                    JSTableColumnModel<T> column = (JSTableColumnModel<T>) element;
                    if (key.equals(column.getId())) {
                        columnsModel.sortingColumns().add(column);
                    }
                }
            }
            return;
        }
        // Saved entries keep their saved order and direction, e.g. saved [status descending, id
        // ascending] sorts by status first, then id, each only if a column with that id exists.
        for (JSTableSortColumn column : userSorting) {
            for (Object element : columnsModel.columns()) {
                JSTableColumnModel<T> existingColumn = (JSTableColumnModel<T>) element;
                if (column.getKey().equals(existingColumn.getId())) {
                    existingColumn.setAscendingSort(column.ascending);
                    columnsModel.sortingColumns().add(existingColumn);
                }
            }
        }
    }

    @Override
    protected boolean supportTwoLineStatus() {
        return true;
    }

    @Override
    @NotNull
    protected JTreeModelNode<T> createNodeForRemaining(String uri) {
        return new JTreeModelNode<>(uri, "", "", true, null, true, null, null);
    }

    @Override
    protected void addColumnChangedCallback() {
        // handleColumnChanged runs first, then the table's current columns and sort columns are
        // saved, so a later getDefaultColumns and setUserSorting reproduce this layout.
        table.columnsChangedCallback = new IJSCallback() {
            @Override
            public void callBack() {
                handleColumnChanged();
                List<JSTableColumnModel<T>> columns = table.getColumnsModel().columns();
                List<JSTableColumnModel<T>> sortingColumns = table.getColumnsModel().sortingColumns();
                UICustomizationManager.setData(getColumnsConfigId(), new CustomizationValueTableColumns(getTableColumns(columns)));
                UICustomizationManager.setData(getSortConfigId(), new CustomizationValueTableSortColumns(getTableSortColumns(sortingColumns)));
            }
        };
    }

    @NotNull
    private ArrayList<JSTableColumn> getTableColumns(@NotNull List<JSTableColumnModel<T>> columns) {
        ArrayList<JSTableColumn> cols = new ArrayList<>();
        for (JSTableColumnModel<T> column : columns) {
            // The label is passed as null, so only the id, width and the sortable and visible
            // flags are carried into the saved data.
            cols.add(new JSTableColumn(column.getId(), null, column.getWidth(), column.isSortable(), column.isVisible()));
        }
        return cols;
    }

    @NotNull
    private ArrayList<JSTableSortColumn> getTableSortColumns(@NotNull List<JSTableColumnModel<T>> columns) {
        ArrayList<JSTableSortColumn> cols = new ArrayList<>();
        for (JSTableColumnModel<T> column : columns) {
            cols.add(new JSTableSortColumn(column.getId(), column.isAscendingSort()));
        }
        return cols;
    }

    @Override
    protected void saveConfigForUser(@Nullable ArrayList<JSTableColumn> columns,
            @Nullable ArrayList<JSTableSortColumn> sortingColumns) {
        // Both stored values are overwritten in one call, with the given lists wrapped as they
        // are, null included.
        UICustomizationManager.setData(getColumnsConfigId(), new CustomizationValueTableColumns(columns));
        UICustomizationManager.setData(getSortConfigId(), new CustomizationValueTableSortColumns(sortingColumns));
    }

    @Override
    protected void resetTable() {
        // Clearing the stored values first makes any later read through getDefaultColumns or
        // setUserSorting fall back to the defaults.
        UICustomizationManager.clearValue(getColumnsConfigId());
        UICustomizationManager.clearValue(getSortConfigId());
        clearAvailableColumns();
        clearCustomizedColumns();
        super.resetTable();
        refreshTable();
    }

}
