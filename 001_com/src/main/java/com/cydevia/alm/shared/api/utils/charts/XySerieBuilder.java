/*
 * Configures one XY series: type() picks line or area, color() chains, and the two value methods
 * fix x and y types.
 */
package com.cydevia.alm.shared.api.utils.charts;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

public interface XySerieBuilder {

    @NotNull
    XyChartTypeSelector type();

    @NotNull
    XySerieValuesBuilder<Number, Number> numberToNumber();
    
    @NotNull
    XySerieValuesBuilder<Date, Number> dateToNumber();
    
    @NotNull
    XySerieBuilder color(@Nullable String color);
    
}
