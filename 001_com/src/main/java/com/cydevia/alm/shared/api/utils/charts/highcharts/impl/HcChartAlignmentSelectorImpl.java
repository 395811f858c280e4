/*
 * Records a horizontal alignment for the chart as CSS style text, which getStyle reads back, and
 * returns the HighchartBuilder from each choice so the chain continues there.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcHorizontalAlignmentSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;

public class HcChartAlignmentSelectorImpl implements HcHorizontalAlignmentSelector<HighchartBuilder> {
    
    @NotNull
    private static final String leftStyle= "";
    @NotNull
    private static final String rightStyle= "right:0;";
    /**
     * Setting both horizontal margins to auto is the CSS way to center a box that has a set width.
     */
    @NotNull
    private static final String centerStyle= "left:0; right:0; margin-right: auto; margin-left: auto;"; 
    @NotNull
    private final HighchartBuilder hichartBuilder;
    @NotNull
    private String style= centerStyle;

    public HcChartAlignmentSelectorImpl(@NotNull HighchartBuilder hichartBuilder) {
        this.hichartBuilder= hichartBuilder;
    }

    @NotNull
    @Override
    public HighchartBuilder left() {
        style= leftStyle;
        return hichartBuilder;
    }

    @NotNull
    @Override
    public HighchartBuilder right() {
        style= rightStyle;
        return hichartBuilder;
    }

    @NotNull
    @Override
    public HighchartBuilder center() {
        style= centerStyle;
        return hichartBuilder;
    }
    
    @NotNull
    public String getStyle() {
        return style;
    }

}
