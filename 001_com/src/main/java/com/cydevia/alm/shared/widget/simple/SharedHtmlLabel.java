/*
 * Extends SharedLabel with one chainable setter that returns SharedHtmlLabel.
 */
package com.cydevia.alm.shared.widget.simple;

import org.jetbrains.annotations.NotNull;

public interface SharedHtmlLabel extends SharedLabel
{
    @NotNull
    SharedHtmlLabel setHtmlLabel(@NotNull String text);
}
