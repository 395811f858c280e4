/*
 * Activity stream widget scoped to a plan. It supplies the localized label, detail and description
 * texts, an icon and the planning tag. Its parameters are the inherited plan selector plus an
 * "advanced" parameter reused from ActivityStreamWidget. Rendering creates a
 * PlanActivityStreamWidgetRenderer on every call, and actions are passed to
 * ActivityStreamActionsHelper.executeForPlanActivities, so the widget itself keeps no per-request
 * state.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.activities.ActivityStreamActionsHelper;
import com.cydevia.alm.server.api.model.rp.widget.activities.ActivityStreamWidget;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class PlanActivityStreamWidget extends AbstractPlanWidgetImpl {
    public static final String ID="com.cydevia.planActivityStream";
    protected static final String topID="top";

    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/plan_acitivities.png";
    }

    @NotNull
    public String getLabel(@NotNull SharedContext context){
        return context.localization().getString("richpages.widget.plan.activityStream.label");
    }

    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.activityStream.detailsHtml");
    }

    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.activityStream.descriptionHtml");
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<>(context.localization().getString("richpages.widget.tag.planning"));
    }

    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory){
        // A new map is built on each call, so callers never share or change a cached definition.
        final StrictMap<String,RichPageParameter> parameters = new StrictMapImpl<>();
        definePlanParameter(factory,parameters);
        // Reuses ActivityStreamWidget's advanced parameter definition, passing null as its second
        // argument.
        parameters.put("advanced", ActivityStreamWidget.getAdvancedParameter(factory, null));
        return parameters;
    }

    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // Passes 0 as showMoreCount, and the short constructor generates a unique id for the main
        // div.
        return new PlanActivityStreamWidgetRenderer(context, 0).render();
    }

    /**
     * Actions raised from the rendered stream are handled by the shared helper's plan-specific
     * path, not by this class.
     */
    public void executeAction(@NotNull final RichPageWidgetActionContext context) {
        new ActivityStreamActionsHelper(context).executeForPlanActivities();
    }

}
