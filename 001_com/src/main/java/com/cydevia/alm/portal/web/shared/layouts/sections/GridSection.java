/*
 * Section laid out as rows of column sections, with each row wrapped in a Row. getProcessed
 * processes every column with the same filter and accessor and rebuilds a grid from the results.
 * accept walks columns depth-first when the visitor asks to descend. cloneBeforeUse deep-copies
 * rows by cloning every column.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;

public final class GridSection extends AbstractSection {

    public static class Row implements IsSerializable {
        public ArrayList<ILayoutSection> cols;

        /**
         * Clones each column through cloneBeforeUse into a new list; a null column list stays
         * null.
         */
        public Row deepClone() {
            Row result = new Row();
            if (cols != null) {
                result.cols = new ArrayList<ILayoutSection>();
                for (ILayoutSection col : cols) {
                    result.cols.add(col.cloneBeforeUse());
                }
            }
            return result;
        }
    }

    private ArrayList<Row> rows;

    public GridSection() {
        this(new ArrayList<ArrayList<ILayoutSection>>());
    }

    /**
     * Wraps each given list in a Row without copying it, so later changes to those lists show in
     * the grid; a null argument leaves rows null.
     */
    public GridSection(ArrayList<ArrayList<ILayoutSection>> rows) {
        if (rows != null) {
            this.rows = new ArrayList<GridSection.Row>();
            for (ArrayList<ILayoutSection> cols : rows) {
                Row row = new Row();
                row.cols = cols;
                this.rows.add(row);
            }
        }
    }

    @Override
    public ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor acesor) {
        // Expects rows and each row's column list to be non-null; row and column order is kept.
        ArrayList<ArrayList<ILayoutSection>> newRows = new ArrayList<ArrayList<ILayoutSection>>();
        for (Row row : rows) {
            ArrayList<ILayoutSection> newRow = new ArrayList<ILayoutSection>();
            for (ILayoutSection col : row.cols) {
                newRow.add(col.getProcessed(filter, acesor));
            }
            newRows.add(newRow);
        }
        return new GridSection(newRows);
    }

    @Override
    public int hashCode() {
        // Row keeps Object's hashCode, so the value depends on the Row instances rather than their
        // columns.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rows == null) ? 0 : rows.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GridSection)) {
            return false;
        }
        // Objects of other types compare unequal. Row does not override equals, so
        // grids with different Row instances compare unequal.
        final GridSection other = (GridSection) obj;
        if (rows == null) {
            if (other.rows != null) {
                return false;
            }
        } else if (!rows.equals(other.rows)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Counts only rows, so a grid whose rows hold only empty columns is not empty.
        return rows.isEmpty();
    }

    @Override
    public String toString() {
        return rows.toString();
    }

    @Override
    public void accept(IVisitor visitor) {
        // A false return from visit skips all nested columns.
        if (visitor.visit(this) && rows != null) {
            for (Row row : rows) {
                for (ILayoutSection col : row.cols) {
                    col.accept(visitor);
                }
            }
        }
    }

    public ArrayList<Row> getRows() {
        return rows;
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        // The no-argument constructor already sets an empty row list, so a null source yields an
        // empty row list rather than null.
        GridSection result = new GridSection();
        if (rows != null) {
            result.rows = new ArrayList<GridSection.Row>();
            for (Row row : rows) {
                result.rows.add(row.deepClone());
            }
        }
        return result;
    }
}
