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

/**
 * Pie chart with one slice per configured data set, sized by the number of its items.
 */
public class MultiDataSetPieChartWidget extends AbstractPieChartWidgetImpl {

    public static final String ID = "com.cydevia.multiSetPieChart"; //$NON-NLS-1$

    /**
     * The renderer reads the parameters back by these same names, so each name must match on both
     * sides. That is why they are package visible.
     */
    static final String dataParameter = "data"; //$NON-NLS-1$
    static final String serieNameParameter = "name"; //$NON-NLS-1$
    static final String serieColorParameter = "color"; //$NON-NLS-1$

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/pie_green.png"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.multiDataSetPieChart.label"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.multiDataSetPieChart.detailsHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.multiDataSetPieChart.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // All labels are looked up once, in the localization of the factory's context.
        SharedLocalization localization = factory.context().localization();
        String serieNameLabel = localization.getString("richpages.widget.multiDataSetPieChart.parameters.serieName.title"); //$NON-NLS-1$
        String serieColorLabel = localization.getString("richpages.widget.multiDataSetPieChart.parameters.serieColor.title"); //$NON-NLS-1$
        String serieDataSetLabel = localization.getString("richpages.widget.multiDataSetPieChart.parameters.serieDataSet.title"); //$NON-NLS-1$
        String seriesLabel = localization.getString("richpages.widget.multiDataSetPieChart.parameters.series.title"); //$NON-NLS-1$

        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTitleParameter(factory, parameters);
        // Each series is a data set carrying its own name and colour, both plain strings.
        DataSetParameter dataSet = factory.dataSet(serieDataSetLabel)
                .add(serieNameParameter, factory.string(serieNameLabel).build())
                .add(serieColorParameter, factory.string(serieColorLabel).build())
                .build();
        // A multi parameter holds any number of these data sets; the renderer draws one slice per
        // entry.
        parameters.put(dataParameter, factory.multi(seriesLabel, dataSet).build());
        defineShowDataLabelsParameter(factory, parameters);
        // The renderer reads this as showZeroValues, which decides whether empty data sets still
        // get a slice.
        defineShowZeroValuesParameter(factory, parameters);
        defineAdvancedSizingParameter(factory, parameters);
        return parameters;
    }

    @Override
    @NotNull
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        return new MultiDataSetPieChartWidgetRenderer(context);
    }
}
