/*
 * Settings for a title or subtitle; align() returns a selector typed on HcTitle, so an alignment
 * choice continues the chain.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcTitle
{
    @NotNull HcTitle text(@Nullable String val);
    @NotNull HcTitle useHTML(boolean val);

    @NotNull HcHorizontalAlignmentSelector<HcTitle> align();
}
