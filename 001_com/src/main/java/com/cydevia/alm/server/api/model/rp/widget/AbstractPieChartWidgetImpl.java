/*
 * Adds two boolean pie-chart options, showing data labels and showing zero values, to a widget's
 * parameter map. Their labels come from localization, and their defaults come from hooks that
 * subclasses can override. AbstractPieChartWidgetRenderer casts both keys to BooleanParameter in
 * its constructor, so a pie widget needs to call both define methods when it builds its
 * parameters.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;

abstract public class AbstractPieChartWidgetImpl extends AbstractChartWidgetImpl {

    /**
     * Keys shared with AbstractPieChartWidgetRenderer, which reads both values back.
     */
    static final String showDataLabels = "showDataLabels";
    static final String showZeroValues = "showZeroValues";

    /**
     * By default, zero-valued slices are hidden.
     */
    protected boolean getShowZeroValuesDefaultValue(){
        return false;
    }

    @NotNull
    protected String getShowZeroValuesTitle(@NotNull SharedLocalization localization){
        return localization.getString("richpages.widget.pieChart.parameters.showZeroValues.title");
    }

    /**
     * By default, data labels are shown.
     */
    protected boolean getShowDataLabelDefaultValue(){
        return true;
    }

    @NotNull
    protected String getShowDataLabelTitle(@NotNull SharedLocalization localization){
        return localization.getString("richpages.widget.pieChart.parameters.showDataLabels.title");
    }

    /**
     * Stores a boolean parameter with the overridable title and default value under the
     * showZeroValues key.
     */
    protected void defineShowZeroValuesParameter(@NotNull ParameterFactory parameterFactory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        BooleanParameter showZeroValues = parameterFactory.bool(getShowZeroValuesTitle(parameterFactory.context().localization())).value(getShowZeroValuesDefaultValue()).build();
        parameters.put(AbstractPieChartWidgetImpl.showZeroValues, showZeroValues);
    }

    /**
     * Stores a boolean parameter with the overridable title and default value under the
     * showDataLabels key.
     */
    protected void defineShowDataLabelsParameter(@NotNull ParameterFactory parameterFactory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        BooleanParameter showDataLabels = parameterFactory.bool(getShowDataLabelTitle(parameterFactory.context().localization())).value(getShowDataLabelDefaultValue()).build();
        parameters.put(AbstractPieChartWidgetImpl.showDataLabels, showDataLabels);
    }

}
