/*
 * Base for layout sections that stores the layouter a section was used with and forces every
 * subclass to supply its own toString, hashCode and equals by redeclaring them abstract.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.ISharedLayouter;

public abstract class AbstractSection implements ILayoutSection {
    /**
     * Transient, so serialization does not carry it, and a deserialized section has no layouter
     * until one is set again.
     */
    protected transient ISharedLayouter usedLayouter;

    @Override
    public ISharedLayouter getUsedLayouter() {
        return usedLayouter;
    }

    @Override
    public void setUsedLayouter(ISharedLayouter usedLayouter) {
        this.usedLayouter = usedLayouter;
    }

    @Override
    public abstract String toString();

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
