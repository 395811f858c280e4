/*
 * Formatting toolbar button that can hold one callback, which execute runs before the inherited
 * formatting behaviour; StrikeButton, SubscriptButton, SuperscriptButton and UnderlineButton
 * extend it.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.dle.toolbar.FormattingToolbarButton;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FormattingToolbarPopupButton extends FormattingToolbarButton implements HasCallback {

    /**
     * Null until setCallback is called; each later call replaces the earlier callback.
     */
    private Runnable callback;

    public FormattingToolbarPopupButton(@NotNull CommonModel dleModel, @Nullable Shortcut shortcut, @NotNull String imageUrl, @Nullable String tooltip) {
        super(dleModel, shortcut, imageUrl, tooltip);
    }

    public FormattingToolbarPopupButton(@NotNull CommonModel dleModel, @NotNull String imageUrl, @Nullable String tooltip) {
        super(dleModel, imageUrl, tooltip);
    }

    @Override
    protected void execute() {
        // Runs before super.execute, and is skipped when no callback has been set.
        if (callback != null) {
            callback.run();
        }
        super.execute();
    }

    @Override
    public void setCallback(@NotNull Runnable callback) {
        this.callback = callback;
    }

}
