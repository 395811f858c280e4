/*
 * Defines the plan progress rich-page widget: its icon, localized texts, configurable parameters
 * and rendering. getParametersDefinition adds the plan parameter from the superclass, two boolean
 * switches that both default to true, and a collapsed advanced group holding a free-text width.
 * renderHtml hands each rendering context to a new PlanProgressWidgetRenderer and returns its
 * HTML.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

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

public class PlanProgressWidget extends AbstractPlanWidgetImpl {

    public static final String ID = "com.cydevia.planProgress";

    /**
     * Package-private, so other classes in this package can use the same keys as the parameter
     * map.
     */
    static final String showIdealProgressParameter = "showIdealProgress";
    static final String showLabelParameter = "showLabel";
    static final String widthParameter = "width";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/planProgress.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.plan.progress.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.progress.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.progress.descriptionHtml");
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();

        SharedLocalization localization = factory.context().localization();

        // Adds the plan selection parameter through the superclass before the widget-specific
        // ones.
        definePlanParameter(factory, parameters);

        // Both switches default to on, so a freshly added widget shows the ideal progress and the
        // label.
        parameters.put(showIdealProgressParameter, factory.bool(localization.getString("richpages.widget.plan.progress.parameters.showIdealProgress")).
                value(true).
                build());
        parameters.put(showLabelParameter, factory.bool(localization.getString("richpages.widget.plan.progress.parameters.showLabel")).
                value(true).
                build());
        // Width sits inside the composite under "advanced", not at the top level, so it has to be
        // looked up through that group. It has no default value.
        parameters.put("advanced", factory.composite(factory.context().localization().getString("richpages.widget.advanced")).
                collapsedByDefault(true).
                add(widthParameter,
                        factory.string(factory.context().localization().getString("richpages.widget.parameters.width.title")).
                                build()).
                build());

        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer per call, so no rendering state is carried from one render to the next.
        return new PlanProgressWidgetRenderer(context).render();
    }
}
