package com.cydevia.alm.ui.client.chartbuilders.highcharts.impl.serialization;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Client side factory of chart script values; dates become JavaScript Date objects built from
 * their UTC milliseconds.
 */
public class JavaScriptFactoryClientImpl extends JavaScriptFactory {

    @Override
    protected @NotNull String dateFromString(@NotNull Date value) {
        // A date one second after the epoch gives "new Date(1000)"; milliseconds carry no time
        // zone.
        return "new Date(" + value.getTime() + ")";
    }
}
