/*
 * Factory for the simple widgets, where every method returns a non-null widget. Text arguments may
 * be null except image's url and menuItem's html. Each Inline variant has the same return type as
 * its plain counterpart, and menuBar takes a boolean for vertical layout.
 */
package com.cydevia.alm.shared.widget.simple;

import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedSimpleWidgetFactory
{
    @NotNull
    SharedLabel label(@Nullable String text);

    @NotNull
    SharedLabel labelInline(@Nullable String text);

    @NotNull
    SharedHtmlLabel htmlLabel(@Nullable String text);

    @NotNull
    SharedHtmlLabel htmlLabelInline(@Nullable String text);

    @NotNull
    SharedImage image(@NotNull String url);

    @NotNull
    SharedAnchor anchor(@Nullable String text);

    @NotNull
    SharedMenuBar menuBar(boolean vertical);

    @NotNull
    SharedMenuItem menuItem(@NotNull String html);
}
