/*
 * Declares the browser services that shared UI code calls through: dialogs, clipboard, navigation,
 * scheduling, platform checks, storage access and redraw workarounds. Callers depend only on these
 * signatures.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.js.util.IJSCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedBrowserProxy {
    void alert(@NotNull final String message);
    void alertLater(@NotNull final String message);
    /**
     * Returns the user's answer directly. The five-argument overload instead reports it through
     * the onConfirm or onCancel callback.
     */
    boolean confirm (@NotNull final String message);
    void confirm(final String title, final String okText, final String cancelText, final IJSCallback onConfirm, final IJSCallback onCancel);
    void copyPlainTextToClipboard(@Nullable String text);
    void navigateTo(@NotNull final PortalLink link, final boolean replace);
    void navigateToEncodedAnchor(@NotNull String parameter);
    void navigateToLink(@NotNull HtmlLink link, boolean replaceHistory);
    void scheduleTimeout(int i, @NotNull Runnable runnable);
    void scheduleDeferred(@NotNull Runnable runnable);
    /**
     * Unlike scheduleTimeout and scheduleDeferred, this method and createTask hand back a
     * SharedTask to the caller.
     */
    SharedTask scheduleRepeating(int i, @NotNull Runnable runnable);
    SharedTask createTask(@NotNull Runnable runnable);
    boolean isMac();
    boolean isEdge();
    @Deprecated
    void showManageQueriesDialog(@Nullable String trackerQueryAttribute, final @NotNull Runnable runnable);
    SharedCookies cookies();
    SharedLocalStorage localStorage();
    @NotNull
    SharedWindow window();

    void forceMacChromeRedraw(@NotNull SharedWidget widget);
    void forceChromePageRedraw(@NotNull HtmlElement element);
}
