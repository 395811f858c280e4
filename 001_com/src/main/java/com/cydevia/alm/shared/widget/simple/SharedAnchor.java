/*
 * Link widget contract whose setters take nullable values and return the anchor itself for
 * chaining; href, target and text have matching getters, while setHtml has none.
 */
package com.cydevia.alm.shared.widget.simple;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedAnchor extends SharedWidget<SharedAnchor>
{
    @NotNull
    SharedAnchor setHref(@Nullable String href);

    @Nullable
    String getHref();

    @NotNull
    SharedAnchor setTarget(@Nullable String target);

    @Nullable
    String getTarget();

    @NotNull
    SharedAnchor setText(@Nullable String text);

    @Nullable
    String getText();

    @NotNull
    SharedAnchor setHtml(@Nullable String html);
}
