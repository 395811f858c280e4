/*
 * Builds the part for a container element, or returns null when that element is not a part on its
 * own.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonRichTextPartFactory<T extends CommonRichTextPart> {
    @Nullable
    T createFor(@NotNull HtmlElement container);
}
