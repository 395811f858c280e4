/*
 * Records how one field differs between two states: either a before and after value or, for
 * collection fields, the items added and removed. Both cases share the same two slots, and
 * isCollection tells which pair they hold. equals and hashCode use only the id, so diffs of the
 * same field collide in sets and maps.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import java.util.Collection;

public class JSFieldDiff {

    final private String id;
    final private String label;
    final private boolean collection;
    
    final private Object value01;
    final private Object value02;

    public JSFieldDiff(String id, String label, Object valueBefore, Object valueAfter) {
        this.id    = id;
        this.label = label;
        this.collection = false;
        
        this.value01 = valueBefore;
        this.value02 = valueAfter;
    }

    public JSFieldDiff(String id, String label, Collection added, Collection removed) {
        this.id    = id;
        this.label = label;
        this.collection = true;
        
        this.value01 = added;
        this.value02 = removed;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
    
    public boolean isCollection() {
        return collection;
    }

    public Object getBefore() {
        return value01;
    }

    public Object getAfter() {
        return value02;
    }

    /**
     * Meant for collection diffs only; for a scalar diff the before value is cast to Collection,
     * and that cast fails unless the value happens to be a Collection or null.
     */
    public Collection getAdded() { 
        return (Collection) value01; 
    }

    public Collection getRemoved() { 
        return (Collection) value02; 
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof JSFieldDiff && ((JSFieldDiff)o).id.equals(id)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public String toString() {
        return label;
    }
}
