/*
 * Base element action that asks for the actions to auto-hide after executing.
 */
package com.cydevia.alm.shared.rt.contextactions;

public abstract class AbstractElementAction implements ElementActionsProvider.ElementAction {
    @Override
    public boolean autoHideActionsOnExecute() {
        return true;
    }
}
