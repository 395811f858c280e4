/*
 * List item that never reports changes; cloning returns the same instance, not a copy.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.reina.web.shared.JSListItem;

class FakeListItem extends JSListItem {

    @Override
    public Object myClone() {
        return this;
    }

    @Override
    public boolean isModified() {
        return false;
    }
}
