/*
 * Abstracts the browser window: client area size, a text prompt whose result is non-null, close
 * handlers, and opening a URL in a new window.
 */
package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

public interface SharedWindow {

    int getClientWidth();

    int getClientHeight();

    @NotNull
    String prompt(@NotNull String message);

    void addCloseHandler(@NotNull SharedEventHandler handler);

    void removeCloseHandler(@NotNull SharedEventHandler handler);

    void openInNewWindow(@NotNull String url);

}
