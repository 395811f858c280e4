/*
 * Label widget contract with two setters that each return the label, so both fit in one chain.
 */
package com.cydevia.alm.shared.widget.simple;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedLabel extends SharedWidget<SharedLabel>
{
    @NotNull
    SharedLabel setLabel(@NotNull String text);

    @NotNull
    SharedLabel setColor(String color);
}
