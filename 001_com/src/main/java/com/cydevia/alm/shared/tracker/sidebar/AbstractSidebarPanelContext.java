/*
 * Holds one initialized callback and an initialized flag so that a callback registered before or
 * after initialization gets notified. Subclasses call initialized when ready.
 * setInitializedCallbackAndCallback fires at once if that already happened, and
 * setInitializedCallback only stores the callback.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.ui.shared.ICallback;

public abstract class AbstractSidebarPanelContext implements SidebarPanelContext {
    
    private ICallback<Void> callback;
    private boolean initalized = false;
    
    @Override
    public void setInitializedCallbackAndCallback(ICallback<Void> callback) {
        this.callback = callback;
        if (initalized) {
            callback.callback(null);
        }
    }
    
    @Override
    public void setInitializedCallback(ICallback<Void> callback) {
        this.callback = callback;
    }
    
    protected void initialized() {
        initalized  = true;
        if (callback != null) {
            callback.callback(null);
        }
    }
}
