/*
 * Exposes an activity source's id, prefix and types as bean properties, turning the collection of
 * types into an array.
 */
package com.cydevia.alm.ws.encoding.activity;

import com.cydevia.alm.tracker.activity.IActivitySource;

public class ActivitySourceWrapper {
    
    private IActivitySource delegate;

    public ActivitySourceWrapper(IActivitySource delegate) {
        this.delegate = delegate;
    }

    public String getId() {
        return delegate.getId();
    }

    public String getPrefix() {
        return delegate.getPrefix();
    }

    public String[] getTypes() {
        // A fresh array is built on each call.
        return delegate.getTypes().toArray(new String[delegate.getTypes().size()]);
    }

}
