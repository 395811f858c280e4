/*
 * Declares a rich page chart widget that plots, for each series the user configures, how many
 * items fall into each interval of a time axis. getParametersDefinition builds the editable
 * parameter tree. createRenderer hands each rendering context to IntervalFieldChartWidgetRenderer,
 * which reads the values back using the key constants declared here. The label, details and
 * description texts all come from localization keys, so a changed key needs a matching bundle
 * entry.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class IntervalFieldChartWidget extends AbstractChartWidgetImpl {
    public static final String ID="com.cydevia.intervalFieldChart";

    /**
     * These keys are package-private so the renderer in this package can look the values up. A
     * renamed key must stay identical on both sides, or the renderer's context.parameter lookups
     * stop finding the values.
     */
    static final String dataParameter="data";
    static final String serieNameParameter="name";
    static final String serieColorParameter="color";
    static final String dataSetParameter="dataSet";
    static final String intervalFieldParameter="intervalField";
    static final String timeAxisParameter="timeAxis";
    
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        // The icon is a fixed path that does not depend on the widget context.
        return "/cydevia/ria/images/widgets/trend_red.png";
    }

    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.intervalFieldChart.label");
    }

    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.intervalFieldChart.detailsHtml");
    }

    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.intervalFieldChart.descriptionHtml");
    }
    
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        
        String serieNameLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.serieName.title");
        String serieColorLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.serieColor.title");
        String serieDataSetLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.serieDataSet.title");
        String serieFieldLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.serieField.title");
        String seriesLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.series.title");
        String datesLabel = localization.getString("richpages.widget.intervalFieldChart.parameters.dates.title");
        
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTitleParameter(factory, parameters);

        // The interval field is built first so it can be nested into the series data set template
        // under intervalFieldParameter. The renderer's getIntervalFieldParameter reads it from
        // there.
        IntervalFieldParameter intervalField = factory.intervalField(serieFieldLabel).build();
        
        // Each series is a data set with three children: interval field, name and color. The
        // renderer treats a blank name or color as absent.
        DataSetParameter dataSet = factory.dataSet(serieDataSetLabel)
                .add(intervalFieldParameter, intervalField)
                .add(serieNameParameter, factory.string(serieNameLabel).build())
                .add(serieColorParameter, factory.string(serieColorLabel).build())
                .build();
                
        
        // Wrapping the data set in a multi parameter lets the user add any number of series, and
        // the renderer receives them as one list under dataParameter.
        parameters.put(dataParameter, factory.multi(seriesLabel, dataSet).build());
        // The time axis supplies the intervals that become the x axis points.
        parameters.put(timeAxisParameter, factory.timeAxis(datesLabel).build());

        // Sizing options are added last, after the series and time axis.
        defineAdvancedSizingParameter(factory, parameters);
        
        return parameters;
    }
    
    @NotNull
    @Override
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is made per rendering context, and it reads all parameter values in its
        // constructor.
        return new IntervalFieldChartWidgetRenderer(context);
    }
}
