/*
 * Defines an inline "open in table" button widget for a test run. Its parameters are the test run
 * and a "sortBy" sorting parameter limited to the TestRun prototype. The sortBy parameter is
 * marked as a dependency target, and the test run parameter is reported as a dependency source.
 * processParameterDependencies updates sortBy through TestRunSortByDependencyProcessor, using the
 * same key. renderHtml switches the context to inline-block style before it delegates to
 * TestRunOpenInTableButtonWidgetRenderer. The static createSortByParameter lets other code build
 * an identical sorting parameter with a different title.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunOpenInTableButtonWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunOpenInTableButton";
    /**
     * Key shared by the parameter definition, the dependency processor and the renderer, which
     * reads the sort value through this constant.
     */
    public static final String sortByParameter = "sortBy";

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    protected boolean isTestRunParameterDepencySource() {
        return true;
    }

    @Override
    @NotNull
    public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/execute-test-run-button.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.openInTable.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.openInTable.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.openInTable.descriptionHtml");
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        // The widget carries exactly one tag, the localized "test runs" tag.
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.testRuns"));
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        // The test run parameter is added before sortBy; both go into a new map on each call.
        defineTestRunParameter(factory, parameters);
        defineSortByParameter(factory, parameters);
        return parameters;
    }

    /**
     * Protected, so a subclass can replace how sortBy is defined while still storing it under the
     * shared key.
     */
    protected void defineSortByParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        parameters.put(sortByParameter, createSortByParameter(factory, factory.context().localization().getString(
                "richpages.widget.testrun.openInTable.parameters.sortBy")));
    }

    /**
     * Builds a sorting parameter over the fields of the TestRun prototype
     * (byEnum(PrototypeEnum.TestRun)) and marks it as a dependency target, so its options can
     * follow the chosen test run.
     */
    @NotNull
    public static SortingParameter createSortByParameter(@NotNull ParameterFactory factory, @NotNull String parameterTitle) {
        return factory.sorting(parameterTitle)
            .prototype()
            .byEnum(PrototypeEnum.TestRun)
            .dependencyTarget(true)
            .build();
    }

    @Override
    public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
        // The processor gets the same sortByParameter key that defineSortByParameter used; if the
        // keys differed, it would work on a different parameter.
        new TestRunSortByDependencyProcessor(context, sortByParameter).process();
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
        // The style is set on the context before rendering, so the renderer's output is produced
        // under inline-block style.
        context.setInlineBlockStyle();
        return new TestRunOpenInTableButtonWidgetRenderer(context).render();
    }

}
