/*
 * Remove-formatting button that can hold one callback, run before the inherited execute collects
 * the parts and runs the command.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoveFormattingToolbarPopupButton extends RemoveFormattingToolbarButton implements HasCallback {

    /**
     * Null until setCallback is called; each call replaces the previous callback.
     */
    private Runnable callback;

    public RemoveFormattingToolbarPopupButton(
            @NotNull CommonModel model,
            @Nullable String iconUrl,
            @Nullable String tooltip,
            @Nullable String debugId) {
        super(model, iconUrl, tooltip, debugId);
    }

    @Override
    public void setCallback(@NotNull Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected void execute() {
        // Skipped when no callback has been set.
        if (callback != null) {
            callback.run();
        }
        super.execute();
    }

}
