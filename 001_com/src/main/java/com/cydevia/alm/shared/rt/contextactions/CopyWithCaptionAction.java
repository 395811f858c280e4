/*
 * An element action with a localized button label; executing it just calls the executor supplied
 * at construction, which does the copying.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextBase;

import org.jetbrains.annotations.NotNull;

class CopyWithCaptionAction<T extends CommonEventContextBase<T>> extends AbstractElementAction {
    /**
     * Callback that performs the copy; the action passes it no arguments.
     */
    public interface CopyWithCaptionExecutor {
        void copy();
    }

    @NotNull
    private UiContext context;
    @NotNull
    private CopyWithCaptionExecutor executor;

    public CopyWithCaptionAction(@NotNull final UiContext context, @NotNull final CopyWithCaptionExecutor executor) {
        this.context = context;
        this.executor = executor;
    }

    @NotNull
    @Override
    public String getLabel() {
        return context.localization().getString("richtext.objectActions.copyWithCaption");
    }

    @Override
    public void execute(@NotNull ElementActionsProvider.ElementActionContext actionContext) {
        // The action context is ignored, so hiding the popup is left to the manager's auto-hide
        // check.
        executor.copy();
    }
}
