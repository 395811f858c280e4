/*
 * Builds the column-chooser menu for a JSTreeTable with one visibility toggle item per column, in
 * the columns model's order. Columns whose ids are in disabledColumns get items that cannot be
 * toggled. Every item reports changes through the table's columnsChangedCallback.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTableColumnsConfig {
    private JSTreeTable table;
    @NotNull
    private List<String> disabledColumns;

    public JSTableColumnsConfig(JSTreeTable table, @NotNull List<String> disabledColumns) {
        this.table = table;
        this.disabledColumns = disabledColumns;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<IContextMenuItem> getItems() {
        List<IContextMenuItem> result = new ArrayList<IContextMenuItem>();

        Iterator<JSTableColumnModel> iter = table.getColumnsModel().columns().iterator();
        while (iter.hasNext()) {
            JSTableColumnModel column = iter.next();

            // An item can be toggled unless its column's id is in disabledColumns; all items share
            // the table's callback.
            JSTableColumnConfigState tableColumnConfigState = new JSTableColumnConfigState(column, !disabledColumns.contains(column.getId()), table.columnsChangedCallback);
            result.add(tableColumnConfigState);
        }

        return result;
    }
}
