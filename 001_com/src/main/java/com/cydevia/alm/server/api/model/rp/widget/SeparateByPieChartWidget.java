/*
 * Defines a pie chart widget whose slices come from splitting a data set into user-chosen
 * categories. It declares a title, a data set parameter with a nested separate-by parameter, flags
 * for data labels and zero values, and advanced sizing. Rendering is handed to
 * SeparateByPieChartWidgetRenderer, which reads the nested parameter through the same ids.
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

public class SeparateByPieChartWidget extends AbstractPieChartWidgetImpl {

    public static final String ID = "com.cydevia.separateByPieChart"; //$NON-NLS-1$

    /**
     * Package-private so the renderers in this package can look up the data set and its nested
     * separate-by parameter by these exact keys.
     */
    final static String dataSetParameterId = "dataSet"; //$NON-NLS-1$

    final static String separateByParameterId = "separateBy"; //$NON-NLS-1$

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/pie_blue.png"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.separateByPieChart.label"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.separateByPieChart.detailsHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.separateByPieChart.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        String separateByLabel = localization.getString("richpages.widget.separateByPieChart.parameters.field.title"); //$NON-NLS-1$
        String dataSetLabel = localization.getString("richpages.widget.separateByPieChart.parameters.dataSet.title"); //$NON-NLS-1$

        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();
        // Base-class helpers add the title here and the data label, zero value and sizing
        // parameters after the data set, all into this same map.
        defineTitleParameter(factory, parameters);
        // The separate-by parameter is not put into the top-level map; it is added inside the data
        // set parameter, so it is reached as dataSet, then separateBy.
        SeparateByParameter separateBy = factory
                .separateBy(separateByLabel).build();
        parameters.put(dataSetParameterId,
                factory.dataSet(dataSetLabel)
                        .add(separateByParameterId, separateBy).build());
        defineShowDataLabelsParameter(factory, parameters);
        defineShowZeroValuesParameter(factory, parameters);
        defineAdvancedSizingParameter(factory, parameters);
        return parameters;
    }

    @Override
    @NotNull
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // Each render gets a new renderer bound to the current rendering context.
        return new SeparateByPieChartWidgetRenderer(context);
    }

}
