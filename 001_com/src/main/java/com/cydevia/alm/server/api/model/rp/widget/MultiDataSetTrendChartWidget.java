/*
 * Declares a rich page trend chart widget whose series are data sets the user configures, each
 * plotted as its item count over the points of a time axis. getParametersDefinition builds a list
 * of series, each a name/color data set, plus a time axis. createRenderer hands the rendering
 * context to MultiDataSetTrendChartWidgetRenderer, which reads the values back using the key
 * constants declared here. Labels and HTML texts come from localization keys.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class MultiDataSetTrendChartWidget extends AbstractChartWidgetImpl {
    public static final String ID="com.cydevia.multiSetTrendChart";
    
    /**
     * Package-private keys shared with the renderer; each must match the key the renderer passes
     * to context.parameter.
     */
    static final String dataParameter="data";
    static final String serieNameParameter="name";
    static final String serieColorParameter="color";
    static final String serieDataSetParameter="dataSet";
    static final String timeAxisParameter="timeAxis";
    
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        // The icon is a fixed path that does not depend on the context.
        return "/cydevia/ria/images/widgets/trend_green.png";
    }

    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.multiDataSetTrendChart.label");
    }

    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.multiDataSetTrendChart.detailsHtml");
    }

    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.multiDataSetTrendChart.descriptionHtml");
    }
    
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        
        String serieNameLabel = localization.getString("richpages.widget.multiDataSetTrendChart.parameters.serieName.title");
        String serieColorLabel = localization.getString("richpages.widget.multiDataSetTrendChart.parameters.serieColor.title");
        String serieDataSetLabel = localization.getString("richpages.widget.multiDataSetTrendChart.parameters.serieDataSet.title");
        String seriesLabel = localization.getString("richpages.widget.multiDataSetTrendChart.parameters.series.title");
        String datesLabel = localization.getString("richpages.widget.multiDataSetTrendChart.parameters.dates.title");
        
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTitleParameter(factory, parameters);

        // A series here carries only name and color children; the data set itself is what gets
        // counted at each time point.
        DataSetParameter dataSet = factory.dataSet(serieDataSetLabel)
                .add(serieNameParameter, factory.string(serieNameLabel).build())
                .add(serieColorParameter, factory.string(serieColorLabel).build())
                .build();
                
        
        // The multi parameter lets the user add any number of series, which reach the renderer as
        // one list under dataParameter.
        parameters.put(dataParameter, factory.multi(seriesLabel, dataSet).build());
        // The time axis provides the dated revision points used along the x axis.
        parameters.put(timeAxisParameter, factory.timeAxis(datesLabel).build());

        // Sizing options go in after the series and time axis.
        defineAdvancedSizingParameter(factory, parameters);
        
        return parameters;
    }
    
    @NotNull
    @Override
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is made per rendering context, and it reads the parameters in its
        // constructor.
        return new MultiDataSetTrendChartWidgetRenderer(context);
    }
}
