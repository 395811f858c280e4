/*
 * Declares credit settings, an enabled flag and a link target, each returning HcCredits for
 * chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcCredits extends GenericHcObject
{
    @NotNull HcCredits enabled(boolean val);
    @NotNull HcCredits href(@Nullable String val);
}
