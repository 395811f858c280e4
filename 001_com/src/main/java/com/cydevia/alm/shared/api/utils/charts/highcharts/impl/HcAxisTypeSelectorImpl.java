/*
 * Lets a caller pick one axis type, stores it as the selector value, and returns the owning axis
 * so the builder chain continues there.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxis;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxisTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcAxisTypeSelectorImpl extends AbstractSelectorImpl implements HcAxisTypeSelector {
    
    /**
     * The owning axis that each choice method returns.
     */
    @NotNull
    private final HcAxisImpl axis;

    public HcAxisTypeSelectorImpl(@NotNull JavaScriptFactory factory, @NotNull HcAxisImpl axis) {
        super(factory);
        this.axis = axis;
    }

    @NotNull
    @Override
    public HcAxis linear() {
        // A later choice replaces an earlier one, since every choice sets the same single stored
        // value.
        setValue("linear");
        return axis;
    }

    @NotNull
    @Override
    public HcAxis logarithmic() {
        setValue("logarithmic");
        return axis;
    }

    @NotNull
    @Override
    public HcAxis datetime() {
        setValue("datetime");
        return axis;
    }

    @NotNull
    @Override
    public HcAxis category() {
        setValue("category");
        return axis;
    }

}
