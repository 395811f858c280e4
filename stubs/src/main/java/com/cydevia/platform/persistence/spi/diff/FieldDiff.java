// Stand-in for the host's plain field difference: before and after values, or added and removed items.
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Collection;
import java.util.Collections;

public class FieldDiff implements IFieldDiff {

    private final String fieldName;
    private final boolean collection;
    private final Object before;
    private final Object after;
    private final Collection added;
    private final Collection removed;

    /** A single-valued field changed from before to after. */
    public FieldDiff(String fieldName, Object before, Object after) {
        this.fieldName = fieldName;
        this.collection = false;
        this.before = before;
        this.after = after;
        this.added = Collections.EMPTY_LIST;
        this.removed = Collections.EMPTY_LIST;
    }

    /** A collection field gained the added and lost the removed items. */
    public FieldDiff(String fieldName, Collection added, Collection removed) {
        this.fieldName = fieldName;
        this.collection = true;
        this.before = null;
        this.after = null;
        this.added = added;
        this.removed = removed;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

    @Override
    public Object getBefore() {
        return before;
    }

    @Override
    public Object getAfter() {
        return after;
    }

    @Override
    public Collection getAdded() {
        return added;
    }

    @Override
    public Collection getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return collection ? fieldName + ": +" + added + " -" + removed : fieldName + ": " + before + " -> " + after;
    }
}
