/*
 * Row of child sections laid out side by side, with a justify flag; the child list and cloneRows
 * come from AbstractRowSection. getProcessed processes each child in order with the same filter
 * and accessor. It returns a new section with the same justify value.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;

public final class HorizontalSection extends AbstractRowSection {

    protected boolean justify;

    public HorizontalSection() {
        this(false, new ArrayList<ILayoutSection>());
    }

    public HorizontalSection(boolean justify, ArrayList<ILayoutSection> columns) {
        super(columns);
        this.justify = justify;
    }

    /**
     * Appends the two sections in order through getRows().
     */
    public HorizontalSection(boolean justify, ILayoutSection section1, ILayoutSection section2) {
        this(justify, new ArrayList<ILayoutSection>());
        getRows().add(section1);
        getRows().add(section2);
    }

    @Override
    public ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor accesor) {
        ArrayList<ILayoutSection> newRows = new ArrayList<ILayoutSection>();
        for (Object element : getRows()) {
            ILayoutSection col = (ILayoutSection) element;
            newRows.add(col.getProcessed(filter, accesor));
        }
        return new HorizontalSection(justify, newRows);
    }

    public boolean isJustify() {
        return justify;
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        // The clone keeps the justify value.
        return new HorizontalSection(justify, cloneRows());
    }
}
