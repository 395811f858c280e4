/*
 * Defines a trend chart widget that plots, over time, how many items of a data set fall into each
 * user-chosen category. It declares a title, a data set parameter with a nested separate-by
 * parameter, a time axis and advanced sizing. Rendering is handed to
 * SeparateByTrendChartWidgetRenderer. Unlike the pie variant, it has no data label or zero value
 * options.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class SeparateByTrendChartWidget extends AbstractChartWidgetImpl {

    public static final String ID = "com.cydevia.separateByTrendChart"; //$NON-NLS-1$

    /**
     * These ids hold the same strings as the pie widget's ids; the renderer reads the data set
     * through SeparateByPieChartWidget's constants, so the values must stay equal.
     */
    final static String dataSetParameterId = "dataSet"; //$NON-NLS-1$

    final static String separateByParameterId = "separateBy"; //$NON-NLS-1$

    /**
     * Key of the time axis parameter, whose points give the dates and revisions the renderer
     * counts at.
     */
    final static String timeAxisParameter = "timeAxis"; //$NON-NLS-1$

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/trend_blue.png"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.separateByTrendChart.label"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.separateByTrendChart.detailsHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.separateByTrendChart.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        String separateByLabel = localization.getString("richpages.widget.separateByTrendChart.parameters.field.title"); //$NON-NLS-1$
        String dataSetLabel = localization.getString("richpages.widget.separateByTrendChart.parameters.dataSet.title"); //$NON-NLS-1$
        String datesLabel = localization.getString("richpages.widget.separateByTrendChart.parameters.dates.title"); //$NON-NLS-1$

        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();
        defineTitleParameter(factory, parameters);
        SeparateByParameter separateBy = factory
                .separateBy(separateByLabel).build();
        // separateBy lives inside the data set parameter rather than in the top-level map, so it
        // is reached as dataSet, then separateBy.
        parameters.put(dataSetParameterId,
                factory.dataSet(dataSetLabel)
                        .add(separateByParameterId, separateBy).build());
        // The time axis is top-level, next to the data set, and supplies the points of every
        // series.
        parameters.put(timeAxisParameter, factory.timeAxis(datesLabel).build());
        defineAdvancedSizingParameter(factory, parameters);
        return parameters;
    }

    @Override
    @NotNull
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // Each render gets a new renderer for the current rendering context.
        return new SeparateByTrendChartWidgetRenderer(context);
    }

}
