/*
 * Copies a table row's content as one inner-HTML string per cell, reading it into an array and
 * writing an array back cell by cell by position.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;

import org.jetbrains.annotations.Nullable;

class TableElementCellsAccessor implements TableElementContentAccessor<TableRowElement, String[]> {

    /**
     * Returns null for a null row or a null cell list; slots for null cells stay null, so the
     * array length always equals the cell count.
     */
    @Nullable
    public String[] getContent(@Nullable TableRowElement element) {
        if (element == null) {
            return null;
        }
        NodeList<TableCellElement> cells = element.getCells();
        if (cells == null) {
            return null;
        }
        String[] result = new String[cells.getLength()];
        for (int i = 0; i < result.length; i++) {
            TableCellElement cell = cells.getItem(i);
            if (cell != null) {
                result[i] = cell.getInnerHTML();
            }
        }
        return result;
    }

    /**
     * Writes content[i] into cell i, so with fewer entries than cells the later cells keep their
     * HTML; for example, two entries on a three-cell row leave cell 2 unchanged.
     */
    public void setContent(@Nullable TableRowElement element, @Nullable String[] content) {
        if (element == null || content == null) {
            return;
        }
        NodeList<TableCellElement> cells = element.getCells();
        if (cells == null) {
            return;
        }
        for (int i = 0; i < content.length; i++) {
            TableCellElement cell = cells.getItem(i);
            if (cell != null) {
                cell.setInnerHTML(content[i]);
            }
        }
    }

}
