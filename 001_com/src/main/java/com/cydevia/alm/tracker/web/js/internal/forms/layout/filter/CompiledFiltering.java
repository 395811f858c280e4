/*
 * Pairs a SourceFiltering with what is derived from it: a layout filter built from its field
 * names, and the set of read-only fields resolved from its read-only meta fields. The first
 * constructor does this derivation through the given accessors, and the second takes values that
 * are already computed. toString produces an HTML fragment. Equality and hashing use the read-only
 * set and the source filtering, but not the compiled filter.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout.filter;

import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;

import java.util.Set;

public class CompiledFiltering {

    /**
     * Built from the source filtering's field names. It is not part of equals or hashCode.
     */
    public final ILayoutFilter compiledFilter;
    public final Set compiledReadOnlyFields;
    public final SourceFiltering sourceFiltering;

    public CompiledFiltering(SourceFiltering sourceFiltering, LayoutFilterFactory.IRequiredFieldAccessor requiredFieldAccessor, FieldIdHelper.IAllFieldAccessor allFieldAccessor,
            ICustomFieldAccesor customFieldAccessor) {
        // Reads sourceFiltering immediately, so this constructor needs it to be non-null.
        this(sourceFiltering, LayoutFilterFactory.createFilterUsing(sourceFiltering.getFieldNames(), requiredFieldAccessor, customFieldAccessor),
                FieldIdHelper.getProcessedReadOnlyFields(sourceFiltering.getReadOnlyMetaFields(), allFieldAccessor, customFieldAccessor));
    }

    @Deprecated //use the one with non nullable sourceFiltering
    public CompiledFiltering(SourceFiltering sourceFiltering, ILayoutFilter layoutFilter, Set readOnlyRealFields) {
        super();
        this.compiledFilter = layoutFilter;
        this.compiledReadOnlyFields = readOnlyRealFields;
        this.sourceFiltering = sourceFiltering;
    }

    @Override
    public String toString() {
        // Gives a heading and one list item with the read-only set, followed by the source
        // filtering's own string.
        return "<h2>Compiled Filtering</h2> <ul><li>read only fields = " + this.compiledReadOnlyFields.toString() + "</li></ul>" + this.sourceFiltering.toString();
    }

    @Override
    public int hashCode() {
        // Combines the two fields with the usual multiplier of 31, and a null field counts as 0.
        // The compiled filter is left out, which matches equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + (compiledReadOnlyFields == null ? 0 : compiledReadOnlyFields.hashCode());
        result = prime * result + (sourceFiltering == null ? 0 : sourceFiltering.hashCode());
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
        // Requires the exact same class, so an instance of a subclass is never equal to one of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CompiledFiltering other = (CompiledFiltering)obj;
        if (compiledReadOnlyFields == null) {
            if (other.compiledReadOnlyFields != null) {
                return false;
            }
        }
        else if (!compiledReadOnlyFields.equals(other.compiledReadOnlyFields)) {
            return false;
        }
        if (sourceFiltering == null) {
            if (other.sourceFiltering != null) {
                return false;
            }
        }
        else if (!sourceFiltering.equals(other.sourceFiltering)) {
            return false;
        }
        return true;
    }

}
