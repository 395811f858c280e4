/*
 * Builds one x/y serie. The constructor adds a named, colored serie to the chart, and type() opens
 * a selector for its drawing type. numberToNumber or dateToNumber fix what kind of x values the
 * serie uses and return a builder for its points. That choice is kept in isDate2Number and checked
 * on every later call.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.XyChartTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.XySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieValuesBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XySerieBuilderImpl extends AbstractCydeviaChartBuilder implements XySerieBuilder {

    @NotNull
    private final HcSerie serie;

    /**
     * Null until a values builder is requested, then false for numbers or true for dates. Asking
     * for the other kind afterwards throws IllegalStateException; asking for the same kind again
     * is allowed.
     */
    @Nullable
    private Boolean isDate2Number = null;

    public XySerieBuilderImpl(@NotNull HighchartBuilder builder, @NotNull String name, @NotNull String color) {
        super(builder);
        this.serie = builder.series().add().name(name).color(color);
    }

    @NotNull
    @Override
    public XyChartTypeSelector type() {
        return new XyChartTypeSelectorImpl(this, this.serie.type());
    }

    @NotNull
    @Override
    public XySerieValuesBuilder<Number, Number> numberToNumber() {
        if (Boolean.TRUE.equals(this.isDate2Number)) {
            throw new IllegalStateException("This serie has dates on X axis.");
        }
        this.isDate2Number = false;
        return new XySerieValuesBuilderImpl<Number, Number>(this.serie);
    }

    @NotNull
    @Override
    public XySerieValuesBuilder<Date, Number> dateToNumber() {
        if (Boolean.FALSE.equals(this.isDate2Number)) {
            throw new IllegalStateException("This serie has numbers on X axis.");
        }
        this.isDate2Number = true;

        // Makes the chart-wide x axis datetime with a minimum tick interval of 1000*60*60*24 =
        // 86,400,000, one day in milliseconds; this runs again on every dateToNumber call.
        this.builder.xAxis().type().datetime().minTickInterval(1000 * 60 * 60 * 24);

        return new XySerieValuesBuilderImpl<Date, Number>(this.serie);
    }

    @Override
    @NotNull
    public XySerieBuilder color(@Nullable String value) {
        this.serie.color(value);
        return this;
    }

}
