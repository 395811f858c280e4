/*
 * Handle to an HtmlNode, resolved on demand against a context of type U; may yield null.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlNodeReference<T extends HtmlNode, U> {
    @Nullable
    T get(@NotNull U context);
}
