/*
 * Builds the exporting options object with a boolean enabled flag and a url string; each is
 * recorded as an attribute through the inherited methods, and each setter returns this for
 * chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcExporting;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcExportingImpl extends HcObjectBuilderImpl implements HcExporting {

    public HcExportingImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public HcExporting enabled(boolean value) {
        addAttribute("enabled", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcExporting url(@Nullable String value) {
        // A null url is handed to factory.string unchanged.
        addAttribute("url", factory.string(value));
        return this;
    }

}
