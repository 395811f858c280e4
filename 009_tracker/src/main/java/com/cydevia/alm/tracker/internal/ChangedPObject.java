/*
 * Diff result that always reports its object as changed and returns the very field-diff array
 * given to the constructor, without copying it.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IPObjectDiff;
import com.cydevia.platform.persistence.diff.IFieldDiff;

public class ChangedPObject extends IPObjectDiff.PObjectDiffAdapter {
    
    private final IFieldDiff[] diff;

    public ChangedPObject(IFieldDiff[] diff) {
        this.diff = diff;
    }
    
    @Override
    public boolean isChanged() {
        return true;
    }
    
    @Override
    public IFieldDiff[] getDiff() {
        return diff;
    }

}
