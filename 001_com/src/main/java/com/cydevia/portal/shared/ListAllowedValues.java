/*
 * Holds allowed values as an in-memory list that get returns as it is, and it reports that nothing
 * is lazily loaded. Equality compares the lists through JSSharedUtil.areEqual.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

/**
 * Represents simple list of allowed values
 *
 */
public class ListAllowedValues implements IAllowedValues {
    private List<IJSUIValue> values;

    public ListAllowedValues() {

    }

    public ListAllowedValues(List<? extends IJSUIValue> values) {
        // The unchecked cast lets a list of any IJSUIValue subtype be stored; the list is not
        // copied, so later changes by the caller show through get.
        this.values = (List<IJSUIValue>) values;
    }

    /* (non-Javadoc)
     * @see com.cydevia.portal.shared.IAllowedValues#get()
     */
    @Override
    public List<IJSUIValue> get() {
        return values;
    }

    /* (non-Javadoc)
     * @see com.cydevia.portal.shared.IAllowedValues#isLazyLoaded()
     */
    @Override
    public boolean isLazyLoaded() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ListAllowedValues other = (ListAllowedValues) obj;
        return JSSharedUtil.areEqual(values, other.values);
    }
}
