package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;

/**
 * Section made of child sections laid out one after another (as rows or as columns).
 */
public abstract class AbstractRowSection extends AbstractSection {

    private ArrayList<ILayoutSection> rows;

    protected AbstractRowSection(ArrayList<ILayoutSection> rows) {
        // A null list becomes an empty one, so the other methods never check for null.
        this.rows = rows != null ? rows : new ArrayList<ILayoutSection>();
    }

    /**
     * The live list of child sections.
     */
    public ArrayList<ILayoutSection> getRows() {
        // Changes made through this list change the section, including its equals and hashCode.
        return rows;
    }

    /**
     * Copies of the child sections made with cloneBeforeUse.
     */
    protected ArrayList<ILayoutSection> cloneRows() {
        ArrayList<ILayoutSection> result = new ArrayList<ILayoutSection>(rows.size());
        for (ILayoutSection row : rows) {
            result.add(row.cloneBeforeUse());
        }
        return result;
    }

    /**
     * Empty when every child is empty.
     */
    @Override
    public boolean isEmpty() {
        // A section without children counts as empty.
        for (ILayoutSection row : rows) {
            if (!row.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void accept(IVisitor visitor) {
        // Children are visited only when the visitor returns true for this section.
        if (visitor.visit(this)) {
            for (ILayoutSection row : rows) {
                row.accept(visitor);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + rows;
    }

    @Override
    public int hashCode() {
        return rows.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so two different subclasses with equal children are never
        // equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return rows.equals(((AbstractRowSection) obj).rows);
    }
}
