package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context for button actions. It narrows transaction to a write transaction, so model changes are
 * allowed here but not while rendering. actionId may be null.
 */
public interface RichPageWidgetActionContext extends RichPageWidgetCommonContext {
    /**
     * Get the ID of the action being currently processed.
     *
     * @return the action currently processed
     */
    @Nullable String actionId();
    /**
     * Get currently effective write model transaction. Can raise an exception if not in a transaction.
     *
     * @return the model transaction
     */
    @Override
    @NotNull WriteTransaction transaction();


    /**
     * Send response in JavaScript. Shows a message at the button location.
     *
     * @param text to be sent to the user, may be absent
     */
    public void message(final @Nullable String text);
    /**
     * Send response in JavaScript. Executes a script.
     *
     * @param script to be executed, may be absent
     */
    public void executeJavaScript(final @Nullable String script);
    /**
     * Send response in JavaScript. Replaces button with the HTML fragment.
     *
     * @param html to replace the button
     */
    public void replaceWithHtml(final @NotNull String html);
    /**
     * Send response in JavaScript. Refreshes the full page or the whole GWT widget if applicable.
     *
     * @param all refresh full page, otherwise refresh current GWT widget. Use with care.
     */
    public void refresh(final boolean all);
}
