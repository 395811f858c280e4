package com.cydevia.alm.shared.api.utils.charts;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Creates chart builders to be rendered either on the server or on the client.
 */
public interface ChartBuilderFactory {

    /**
     * Cydevia chart builder for server-side rendering.
     */
    @NotNull
    CydeviaChartBuilder serverChart();
    
    /**
     * Cydevia chart builder for client-side rendering.
     */
    @NotNull
    CydeviaChartBuilder clientChart();
    
    /**
     * Highcharts builder for server-side rendering.
     */
    @NotNull
    HighchartBuilder serverHighchart();
    
    /**
     * Highcharts builder for client-side rendering.
     */
    @NotNull
    HighchartBuilder clientHighchart();
    
}
