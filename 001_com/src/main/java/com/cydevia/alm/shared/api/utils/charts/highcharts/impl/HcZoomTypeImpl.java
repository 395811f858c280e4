/*
 * Builds a zoom-type selector value from two independent flags; each setter stores its flag and
 * rebuilds at once, so the value handed to setValue reflects both current flags.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcZoomType;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcZoomTypeImpl extends AbstractSelectorImpl implements HcZoomType {

    private boolean x;
    private boolean y;

    public HcZoomTypeImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @NotNull
    @Override
    public HcZoomType x(boolean enable) {
        this.x = enable;
        build();
        return this;
    }

    @NotNull
    @Override
    public HcZoomType y(boolean enable) {
        this.y = enable;
        build();
        return this;
    }

    /**
     * Both flags on gives "xy" and only y gives "y"; with neither set the value is null rather
     * than an empty string.
     */
    private void build() {
        if (!x && !y) {
            setValue(null);
        } else {
            setValue(
                    (x ? "x" : "")
                    + (y ? "y" : ""));
        }
    }

}
