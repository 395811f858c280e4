/*
 * A layout section that stacks its child sections as rows, using the row handling of
 * AbstractRowSection. Filtering and cloning each return a new VerticalSection instead of changing
 * this one.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;

public final class VerticalSection extends AbstractRowSection {

    public VerticalSection() {
        this(new ArrayList<ILayoutSection>());
    }

    public VerticalSection(ArrayList<ILayoutSection> theRows) {
        super(theRows);
    }

    /**
     * Builds a two-row section with aSection first and bSection second.
     */
    public VerticalSection(ILayoutSection aSection, ILayoutSection bSection) {
        this(new ArrayList<ILayoutSection>());
        getRows().add(aSection);
        getRows().add(bSection);
    }

    public ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor customFieldAccesor) {
        ArrayList<ILayoutSection> newRows = new ArrayList<ILayoutSection>();

        // Each row is processed with the same filter and field accessor, and the results keep the
        // original row order.
        for (Object section : getRows()) {
            newRows.add(((ILayoutSection) section).getProcessed(filter, customFieldAccesor));
        }

        return new VerticalSection(newRows);
    }

    public ILayoutSection cloneBeforeUse() {
        return new VerticalSection(cloneRows());
    }

}
