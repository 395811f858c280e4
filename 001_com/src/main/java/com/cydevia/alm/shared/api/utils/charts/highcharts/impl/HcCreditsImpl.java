/*
 * Builds the credits options object with two attributes, a boolean enabled flag and an href string
 * passed through the factory, and each setter returns this for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcCredits;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcCreditsImpl extends HcObjectBuilderImpl implements HcCredits {

    public HcCreditsImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public HcCredits enabled(boolean value) {
        addAttribute("enabled", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcCredits href(@Nullable String value) {
        // A null href is handed to factory.string as is.
        addAttribute("href", factory.string(value));
        return this;
    }

}
