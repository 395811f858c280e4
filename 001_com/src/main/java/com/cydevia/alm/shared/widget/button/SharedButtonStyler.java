/*
 * Applies hyperlink looks to a button through its style names and returns the same button as T, so
 * callers keep working with its own type.
 */
package com.cydevia.alm.shared.widget.button;

import org.jetbrains.annotations.NotNull;

public class SharedButtonStyler<T extends SharedButton> {

    @NotNull
    private final T button;

    public SharedButtonStyler(@NotNull T button) {
        this.button = button;
    }

    @NotNull
    public T hyperlink() {
        button.setStylePrimaryName("cydevia-HyperlinkButton");
        return button;
    }

    @NotNull
    public T hyperlinkBlue() {
        button.setStylePrimaryName("cydevia-HyperlinkButtonBlue");
        return button;
    }

    @NotNull
    public T hyperlinkGray() {
        // Sets the base hyperlink name first, then adds the gray name on top.
        hyperlink();
        button.addStyleName("cydevia-HyperlinkButtonGray");
        return button;
    }
}
