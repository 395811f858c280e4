/*
 * Widget that shows the activity stream of one test run. Its parameters are the shared test run
 * selector and the "advanced" group built by ActivityStreamWidget, with a default of 8 top
 * activities. Rendering goes to TestRunActivityStreamWidgetRenderer, and action requests go to
 * ActivityStreamActionsHelper in its test run mode.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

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

public class TestRunActivityStreamWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunActivityStream";
    
    protected final static String showTopActivitiesParameter = "top";
    
    /**
     * Passed to ActivityStreamWidget.getAdvancedParameter as the default number of activities
     * shown at first.
     */
    private final Integer defaultShowTopActivitiesValue = 8;
    
    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunActivityStream.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.activityStream.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.activityStream.detailsHtml");
    }
    
    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.activityStream.descriptionHtml");
    }
    
    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        // Puts the widget under the same localized test runs tag that the base class uses.
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.testRuns"));
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        // The test run selector is defined through the base class hook, so it keeps that class's
        // default query of unfinished runs and is not a dependency source.
        defineTestRunParameter(factory, parameters);
        // The advanced group is reused from the generic activity stream widget, so the two widgets
        // share the same advanced options.
        parameters.put("advanced", ActivityStreamWidget.getAdvancedParameter(factory, defaultShowTopActivitiesValue));
        return parameters;
    }
    
    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // The first render starts with a show-more count of 0 and gets a fresh unique element id
        // from the two-argument constructor.
        return new TestRunActivityStreamWidgetRenderer(context, 0).render();
    }
    
    @Override
    public void executeAction(@NotNull RichPageWidgetActionContext context) {
        // Every action request from the rendered stream is handled by the helper's test run
        // variant, not by this class.
        new ActivityStreamActionsHelper(context).executeForTestRunActivities();
    }

}
