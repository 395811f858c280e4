/*
 * Combines the validity of child validators into one parent state. Each child gets its own
 * callback. A child turning invalid marks the parent invalid at once, while a child turning valid
 * makes the parent rescan all children and become valid only if none is still invalid. Enabling
 * the parent enables every child, and children added after enabling are enabled on arrival.
 */
package com.cydevia.alm.shared.reqif.validation;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HierarchicValidationHandler extends AbstractValidationHandler {

    /**
     * Maps each child to the callback registered on it, so that callback can be unregistered when
     * the child is removed.
     */
    @NotNull
    private final StrictMap<CanValidate, ICallback<Boolean>> children = new StrictMapImpl<CanValidate, ICallback<Boolean>>();
    
    public void addChild(@NotNull CanValidate canValidate) {
        Callback childCallback = new Callback();
        children.put(canValidate, childCallback);
        canValidate.registerValidationListener(childCallback);
        if (isValidatioEnabled()) {
            canValidate.enableValidation();
            // Adding a child can only lower the parent to invalid. An added valid child never
            // raises the parent to valid.
            if (isValid() && !canValidate.isValid()) {
                setValid(false);
            }
        }

    }
    
    public void removeChild(@NotNull CanValidate child){
        ICallback<Boolean> removed = children.remove(child);
        if(removed != null){
            unregisterChild(child, removed);
            children.remove(child);
            // The parent rescans only when the removed child was invalid, since only then can the
            // parent recover.
            if (!child.isValid()){
                checkChildren();
            }
        }
        // An empty child set always makes the parent valid, even when nothing was removed.
        if(children.isEmpty()){
            setValid(true);
        }
    }

    private void unregisterChild(@NotNull CanValidate child, @NotNull ICallback<Boolean> removed) {
        // Listeners are detached only from children extending AbstractValidationHandler; other
        // CanValidate implementations are left as they are.
        if(child instanceof AbstractValidationHandler){
            AbstractValidationHandler handler = (AbstractValidationHandler)child;
            handler.unregisterValidationListener(removed);
        }
    }
    
    public void removeAllChildren(){
        for (Map.Entry<CanValidate, ICallback<Boolean>> entry:children.entrySet()){
            unregisterChild(entry.getKey(), entry.getValue());
        }
        children.clear();
        setValid(true);
    }

    /**
     * Can only raise the parent to valid. If any child is invalid, the parent's state is left
     * unchanged.
     */
    private void checkChildren() {
        boolean nowValid = true;
        for(CanValidate child:children.keySet()){
            if(!child.isValid()){
                nowValid = false;
            }
        }
        if(nowValid){
            setValid(true);
        }
    }
    
    @Override
    public void enableValidation() {
        for(CanValidate child:children.keySet()){
            child.enableValidation();
        }
        // With no children, the parent becomes valid silently before super.enableValidation fires,
        // so listeners receive true.
        if (children.isEmpty()){
            setValid(true);
        }
        super.enableValidation();
    }
    
    private class Callback implements ICallback<Boolean> {
        @Override
        public void callback(Boolean newState) {
            if (newState) {
                // A child turning valid triggers a rescan only while the parent is invalid. For
                // example, if children A and B are both invalid and A turns valid, the rescan
                // finds B still invalid and the parent stays invalid.
                if (!valid) {
                    checkChildren();
                }
            } else {
                setValid(false);
            }
        }
    }

}
