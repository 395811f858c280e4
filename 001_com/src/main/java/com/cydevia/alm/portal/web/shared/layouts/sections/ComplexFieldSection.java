package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

/**
 * Section showing one field in a panel of its own, e.g. the description or the comments.
 */
public class ComplexFieldSection extends AbstractSection {

    private String field;
    private boolean filteredOut;

    // gwt
    public ComplexFieldSection() {
    }

    public ComplexFieldSection(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public void accept(IVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Empty when there is no field or the filter removed it.
     */
    @Override
    public boolean isEmpty() {
        // A section built with the GWT constructor has no field and so counts as empty.
        return field == null || filteredOut;
    }

    @Override
    public ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor accesor) {
        ComplexFieldSection result = new ComplexFieldSection(field);
        // Once filtered out, the result stays filtered out. A null field or null filter adds
        // nothing. The accessor is not consulted.
        result.filteredOut = filteredOut || (field != null && filter != null && filter.isFilteredOut(field));
        return result;
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        ComplexFieldSection result = new ComplexFieldSection(field);
        // The copy keeps the filtered state, so cloning does not bring a removed field back.
        result.filteredOut = filteredOut;
        return result;
    }

    @Override
    public String toString() {
        return "complex field: " + field;
    }

    @Override
    public int hashCode() {
        // The flag is left out of the hash; this is consistent with equals, since equal sections
        // have equal fields.
        return field == null ? 0 : field.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComplexFieldSection)) {
            return false;
        }
        ComplexFieldSection other = (ComplexFieldSection) obj;
        return filteredOut == other.filteredOut && (field == null ? other.field == null : field.equals(other.field));
    }
}
