/*
 * Exposes an IFieldDiff as a bean. It forwards the field name, the collection flag and the before
 * and after values, and turns the added and removed collections into arrays.
 */
package com.cydevia.alm.ws.encoding.change;

import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Collection;

public class FieldDiffWrapper {

    private IFieldDiff delegate;

    public FieldDiffWrapper(IFieldDiff delegate) {
        this.delegate = delegate;
    }

    public String getFieldName() {
        return delegate.getFieldName();
    }

    public boolean isCollection() {
        return delegate.isCollection();
    }

    public Object getBefore() {
        return delegate.getBefore();
    }

    public Object getAfter() {
        return delegate.getAfter();
    }

    /**
     * A null collection from the delegate becomes an empty array, so this getter never returns
     * null.
     */
    public Object[] getAdded() {
        Collection<Object> added = delegate.getAdded();
        Object[] result = new Object[0];
        if (added != null) {
            result = added.toArray(new Object[added.size()]);
        }
        return result;
    }

    /**
     * Applies the same null-to-empty rule as getAdded to the removed elements.
     */
    public Object[] getRemoved() {
        Collection<Object> removed = delegate.getRemoved();
        Object[] result = new Object[0];
        if (removed != null) {
            result = removed.toArray(new Object[removed.size()]);
        }
        return result;
    }

}
