/*
 * Carries either a single JSWorkItem or a count; each one-argument constructor fills one field,
 * leaving wi null or count zero.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

public class FindWorkItemResult implements IsSerializable {
    
    public JSWorkItem wi;

    public int count;
    
    public FindWorkItemResult() {

    }

    public FindWorkItemResult(JSWorkItem wi) {
        this.wi = wi;
    }

    public FindWorkItemResult(int count) {
        this.count = count;
    }

}
