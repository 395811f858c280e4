/*
 * Defines the rich-page activity-stream widget under the ID "com.cydevia.activityStream". It
 * provides its icon, its localized label, details, description and tag, and the parameters an
 * editor can set. Rendering is handed to a new ActivityStreamWidgetRenderer and widget actions to
 * a new ActivityStreamActionsHelper, one per call, so the widget itself keeps no state between
 * requests. The parameter keys are package-visible constants so other classes in the package can
 * read the same names.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityStreamWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.activityStream";
    static final String QUERY_PARAMETER = "query";
    static final String SCOPE_PARAMETER = "scope";
    static final String SOURCES_PARAMETER = "sources";
    /**
     * Key of the integer parameter nested inside the "advanced" composite, not a top-level key.
     */
    static final String showTopActivitiesParameter = "top";
    /**
     * Starting value of the "top" parameter, passed to getAdvancedParameter.
     */
    private final Integer defaultShowTopActivitiesValue = 10;

    @NotNull
    @Override
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/activities_widget.png";
    }

    @NotNull
    @Override
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.activities.activityStream.label");
    }

    @NotNull
    @Override
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.activities.activityStream.detailsHtml");
    }

    @NotNull
    @Override
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.activities.activityStream.descriptionHtml");
    }

    @NotNull
    @Override
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<>(context.localization().getString("richpages.widget.tag.generic"));
    }

    @NotNull
    @Override
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // Defines four top-level parameters: sources, scope, query and the "advanced" composite.
        // The "advanced" key is a literal, not one of the constants.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();
        parameters.put(SOURCES_PARAMETER, getActivitySourcesParameter(factory));
        parameters.put(SCOPE_PARAMETER, factory.scope(RichPageParameterEnum.Scope.label(factory.context().localization())).build());
        parameters.put(QUERY_PARAMETER, factory.string(factory.context().localization().getString("richpages.widget.activities.activityStream.parameter.query")).build());
        parameters.put("advanced", getAdvancedParameter(factory, defaultShowTopActivitiesValue));
        return parameters;
    }

    /**
     * The options of the custom enum are filled in by SourcesParameterBuilder from the factory's
     * context before the parameter is built.
     */
    @NotNull
    protected CustomEnumParameter getActivitySourcesParameter(@NotNull ParameterFactory factory) {
        CustomEnumParameter.Builder customEnumBuilder = factory.customEnum(factory.context().localization().getString("richpages.widget.activities.activityStream.parameter.sources.label"));
        return new SourcesParameterBuilder(factory.context(), customEnumBuilder).buildOptions().build();
    }

    @NotNull
    @Override
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
       // Each render builds a new renderer from this context, with 0 as its second argument.
       return new ActivityStreamWidgetRenderer(context, 0).render();
    }

    @Override
    public void executeAction(@NotNull RichPageWidgetActionContext context) {
        new ActivityStreamActionsHelper(context).executeForActivities();
    }

    /**
     * Static, so callers outside this widget can build the same advanced section with their own
     * default. The section starts collapsed and holds a single integer parameter under "top", with
     * the given default as its starting value; that default may be null.
     */
    @NotNull
    public static CompositeParameter getAdvancedParameter(@NotNull ParameterFactory factory, @Nullable Integer defaultShowTopActivitiesValue) {
        return factory.composite(factory.context().localization().getString("richpages.widget.advanced"))
                .collapsedByDefault(true)
                .add(showTopActivitiesParameter, factory.integer(factory.context().localization().getString("richpages.widget.activities.activityStream.parameters.showMax.label")).value(defaultShowTopActivitiesValue).build())
                .build();
    }
}
