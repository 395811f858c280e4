/*
 * Adapts an IChange for encoding. Scalar properties forward to the change, while the field diffs
 * are read once at construction and wrapped in FieldDiffWrapper beans on request.
 */
package com.cydevia.alm.ws.encoding.change;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Date;

public class ChangeWrapper {

    private IChange delegate;

    private IFieldDiff[] diffs;

    public ChangeWrapper(IChange delegate) {
        this.delegate = delegate;
        // The diffs are captured here, so later getDiffs calls use this array rather than asking
        // the delegate again.
        this.diffs = delegate.getDiffs();
    }

    public String getUser() {
        return delegate.getUser();
    }

    public Date getDate() {
        return delegate.getTime();
    }

    public String getRevision() {
        return delegate.getRevision();
    }

    public boolean isCreation() {
        return delegate.isCreation();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public boolean isInvalid() {
        return delegate.isInvalid();
    }

    /**
     * A null diff array gives an empty array; otherwise each diff gets a new wrapper at the same
     * index, built again on every call.
     */
    public FieldDiffWrapper[] getDiffs() {
        FieldDiffWrapper[] result = new FieldDiffWrapper[0];
        if (diffs!=null) {
            result = new FieldDiffWrapper[diffs.length];
            for (int i=0; i<diffs.length; i++) {
                result[i] = new FieldDiffWrapper(diffs[i]);
            }
            
            return result;
        }

        return result;
    }
    
    
}
