/*
 * Exposes the string values of an ActivityCustomValue as an array for encoding.
 */
package com.cydevia.alm.ws.encoding.activity;

import com.cydevia.alm.tracker.activity.ActivityCustomValue;

public class ActivityCustomValueWrapper {

    private ActivityCustomValue delegate;

    public ActivityCustomValueWrapper(ActivityCustomValue delegate) {
        this.delegate = delegate;
    }

    public String[] getValues() {
        // Builds a new array on each call, and reads the delegate's values twice.
        return delegate.getValues().toArray(new String[delegate.getValues().size()]);
    }
}
