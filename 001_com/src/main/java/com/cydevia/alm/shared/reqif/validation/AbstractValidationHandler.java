/*
 * Tracks one valid/invalid flag and notifies registered Boolean callbacks when it changes, but
 * only after validation has been enabled. Until enableValidation runs, isValid reports true
 * whatever the flag holds, and setValid changes the flag without notifying anyone. Enabling then
 * sends the current flag to every listener once.
 */
package com.cydevia.alm.shared.reqif.validation;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractValidationHandler implements CanValidate {
    
    private boolean enabled = false;
    protected boolean valid = false;
    @NotNull
    private StrictList<ICallback<Boolean>> validationCallbacks = new StrictListImpl<ICallback<Boolean>>();

    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validListener) {
        validationCallbacks.add(validListener);
    }
    
    public boolean isValidatioEnabled(){
        return enabled;
    }
    
    /**
     * Notifies only on a real change and only while enabled. A change made while disabled reaches
     * listeners later, when enableValidation fires the current flag.
     */
    protected void setValid(boolean newValid){
        if (valid != newValid) {
            valid = newValid;
            if (enabled) {
                fireValidationStateChanged();
            }
        }
    }

    private void fireValidationStateChanged() {
        for (ICallback<Boolean> validationCallback : validationCallbacks) {
            validationCallback.callback(valid);
        }
    }
    
    @Override
    public boolean isValid(){
        // Disabled validation counts as valid, so callers see true until enableValidation has run.
        if (valid || !isValidatioEnabled()){
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void enableValidation(){
        // A second call does nothing, so listeners hear the enabling at most once.
        if (!enabled){
            this.enabled = true;
            fireValidationStateChanged();
        }
    }

    public boolean unregisterValidationListener(@NotNull ICallback<Boolean> validListener) {
        return validationCallbacks.remove(validListener);
    }


}
