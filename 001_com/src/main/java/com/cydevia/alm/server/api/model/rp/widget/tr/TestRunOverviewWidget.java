/*
 * Defines the test run overview widget: its icon, its localized label, details and description,
 * and three boolean display parameters next to the test run parameter. Each boolean is built with
 * an initial value of true. renderHtml delegates to TestRunOverviewWidgetRenderer with the
 * rendering context. The parameters are not marked as dependency targets, and the class does not
 * override isTestRunParameterDepencySource.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunOverviewWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunOverview";
    /**
     * Public keys under which getParametersDefinition stores the three boolean parameters; code
     * that reads the values must use the same strings.
     */
    public static final String showChartParameter = "showChart";
    public static final String showStatusButtonsParameter = "showStatusButtons";
    public static final String showOverallButtonsParameter = "showOverallButtons";

    @Override
    @NotNull
    public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunOverview.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.overview.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.overview.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.overview.descriptionHtml");
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory factory) {
        // A new map is built on every call, and the test run parameter is added before the three
        // flags.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTestRunParameter(factory, parameters);

        // Localization is taken from the factory's context, so parameter titles follow the
        // language of that context.
        SharedLocalization localization = factory.context().localization();

        // value(true) makes the chart option start as enabled; the two button options below are
        // set up the same way.
        parameters.put(showChartParameter, 
                factory.bool(localization.getString("richpages.widget.testrun.overview.parameters.showChart"))
                .value(true)
                .build());
        parameters.put(showStatusButtonsParameter,
                factory.bool(localization.getString("richpages.widget.testrun.overview.parameters.showStatusButtons"))
                .value(true)
                .build());
        parameters.put(showOverallButtonsParameter,
                factory.bool(localization.getString("richpages.widget.testrun.overview.parameters.showOverallButtons"))
                .value(true)
                .build());

        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
        // A fresh renderer is created for each call, so no state carries over between renders.
        return new TestRunOverviewWidgetRenderer(context).render();
    }

}
