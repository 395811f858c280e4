package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the table column model into items for the customize columns dialog.
 */
public class VisibleColumnItemConverter {

    private VisibleColumnItemConverter() {
        throw new AssertionError();
    }

    /**
     * @param columnsModel - model of the table columns; only visible columns are converted.
     * @param prototypeName - prototype used to resolve the field labels.
     * @return StrictListImpl of visible column items. The order of items is the same as the order of the
     * columns. 
     */
    @NotNull
    public static StrictListImpl<VisibleColumnItem> convertFromJSTableColumnsModel(
            @NotNull JSTableColumnsModel<?> columnsModel, @NotNull String prototypeName, boolean isDisabledOption, List<String> disabledRemoveColumns) {
        StrictListImpl<VisibleColumnItem> convertedItems = new StrictListImpl<VisibleColumnItem>();

        // 1. Create sorted list
        StrictListImpl<JSTableColumnModel> sortedColums = new StrictListImpl<JSTableColumnModel>();

        // Keeps only visible sorting columns, so sort orders count from the first visible sorted
        // column and have no gaps from hidden ones.
        for (JSTableColumnModel item : columnsModel.sortingColumns()) {

            if (item.isVisible()) {
                sortedColums.add(item);
            }
        }

        // 2. Iterate through visible columns
        for (JSTableColumnModel item : columnsModel.columns()) {

            if (item.isVisible()) {
                VisibleColumnItem convertedItem = new VisibleColumnItem(item.getId(), JSSharedUtil.getFieldLabel(prototypeName, item.getId()));
                convertedItem.setWidth(item.getWidth()); // width

                convertedItems.add(convertedItem);

                // 3. Check if the column is in the list of the sorted columns
                JSTableColumnModel equalsSortedColumn = getEqualsSortedColumn(item, sortedColums);

                if (equalsSortedColumn != null) {
                    convertedItem.setSortDirection(convertToDirection(equalsSortedColumn.isAscendingSort())) // sort direction
                    .setSortOrder(sortedColums.indexOf(equalsSortedColumn) + 1); // sort order
                }
                // A column becomes read-only if all options are disabled or its id is in the list;
                // the list must not be null.
                if (isDisabledOption || disabledRemoveColumns.contains(item.getId())) {
                    convertedItem.setReadOnly(true);
                }
            }
        }

        return convertedItems;
    }

    /**
     * Returns the sorted column with the same id as the given column, or null if there is none.
     */
    @Nullable
    private static JSTableColumnModel getEqualsSortedColumn(JSTableColumnModel column, StrictListImpl<JSTableColumnModel> sortingColumns) {

        // Columns are matched by id, not by object identity.
        for (JSTableColumnModel sortedColumn : sortingColumns) {

            if (column.getId().equals(sortedColumn.getId())) {
                return sortedColumn;
            }
        }

        return null;
    }

    @NotNull
    private static SortDirectionCombo.SortDirectionItem.SortDirection convertToDirection(boolean isAscending) {
        return isAscending ? SortDirectionCombo.SortDirectionItem.SortDirection.ASCENDING : SortDirectionCombo.SortDirectionItem.SortDirection.DESCENDING;
    }
}
