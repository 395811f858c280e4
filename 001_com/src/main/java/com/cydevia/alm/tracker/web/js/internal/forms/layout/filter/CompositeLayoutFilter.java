/*
 * Combines two layout filters: a field is filtered out when either filter excludes it.
 * createFilterIfNeeded skips the wrapper when one side is missing. Equality compares the filters
 * position by position.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout.filter;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;

public class CompositeLayoutFilter implements ILayoutFilter {

    private ILayoutFilter filter1;
    private ILayoutFilter filter2;

    /**
     * Returns the non-null filter when only one is given, and null when both are null. For
     * example, (f, null) returns f itself, while (f, g) returns a new composite.
     */
    public static ILayoutFilter createFilterIfNeeded(ILayoutFilter filter1, ILayoutFilter filter2) {
        if (filter1 == null || filter2 == null) {
            return filter1 != null ? filter1 : filter2;
        }
        return new CompositeLayoutFilter(filter1, filter2);
    }

    /**
     * The constructor does not check for null. isFilteredOut calls both filters, so both must be
     * non-null for it to work.
     */
    public CompositeLayoutFilter(ILayoutFilter filter1, ILayoutFilter filter2) {
        this.filter1 = filter1;
        this.filter2 = filter2;
    }

    @Override
    public boolean isFilteredOut(String fieldId) {
        // Evaluation stops early: filter2 is not consulted when filter1 already excludes the
        // field.
        if (filter1.isFilteredOut(fieldId) || filter2.isFilteredOut(fieldId)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Order matters here and in equals: a composite of (a, b) does not equal one of (b, a)
        // unless a equals b.
        final int prime = 31;
        int result = 1;
        result = prime * result + (filter1 == null ? 0 : filter1.hashCode());
        result = prime * result + (filter2 == null ? 0 : filter2.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CompositeLayoutFilter other = (CompositeLayoutFilter)obj;
        if (filter1 == null) {
            if (other.filter1 != null) {
                return false;
            }
        }
        else if (!filter1.equals(other.filter1)) {
            return false;
        }
        if (filter2 == null) {
            if (other.filter2 != null) {
                return false;
            }
        }
        else if (!filter2.equals(other.filter2)) {
            return false;
        }
        return true;
    }

}
