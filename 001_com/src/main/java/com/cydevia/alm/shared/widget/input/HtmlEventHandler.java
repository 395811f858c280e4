/*
 * Callback invoked with a single non-null HtmlEvent to handle.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

public interface HtmlEventHandler {
    void handle(@NotNull HtmlEvent event);
}
