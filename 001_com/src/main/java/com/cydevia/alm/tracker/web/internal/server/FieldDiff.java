/*
 * Holds how one named field changed, either as a before/after value pair or, for collection
 * fields, as the elements removed and added. The constructor used decides which form is filled in,
 * and the getters of the other form return null.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Collection;

public class FieldDiff implements IFieldDiff {

    private Object after;
    private Object before;
    private String fieldName;
    private Collection added;
    private Collection removed;
    /**
     * True only when the collection constructor was used; callers can check it to pick between the
     * before/after getters and the added/removed getters.
     */
    private boolean isCollection;
    
    public FieldDiff(String fieldName, Object before, Object after) {
        this.fieldName = fieldName;
        this.before = before;
        this.after = after;
    }

    public FieldDiff(String fieldName, Collection removed, Collection added) {
        this.fieldName = fieldName;
        this.removed = removed;
        this.added = added;
        this.isCollection = true;
    }

    @Override
    public Collection getAdded() {
        return added;
    }

    @Override
    public Object getAfter() {
        return after;
    }

    @Override
    public Object getBefore() {
        return before;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public Collection getRemoved() {
        return removed;
    }

    @Override
    public boolean isCollection() {
        return isCollection;
    }
}
