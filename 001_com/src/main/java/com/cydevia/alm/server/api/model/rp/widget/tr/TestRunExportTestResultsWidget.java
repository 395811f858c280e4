/*
 * Inline widget that exports the test results of one test run. It defines the test run selector as
 * a dependency source, and adds a query script and a sort-by sorting over work item fields that is
 * a dependency target. It also adds three string parameters: template, export file name and label.
 * When dependencies are processed, TestRunSortByDependencyProcessor updates the sort-by parameter
 * from the chosen test run. Rendering is delegated to TestRunExportTestResultsWidgetRenderer in
 * inline-block style.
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
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunExportTestResultsWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunExcelExport";
    
    /**
     * These keys are the names under which getParametersDefinition stores each parameter, and
     * sortByParameter is also passed to the dependency processor.
     */
    public static final String queryParameter = "query";
    public static final String sortByParameter = "sortBy";
    public static final String templateParameter = "template";
    public static final String exportFileNameParameter = "exportFileName";
    public static final String labelParameter = "label";
    
    @Override
    @NotNull    
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunExportTestResults.png";
    }
    
    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.exportTestResults.label");
    }
    
    @Override
    @NotNull    
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.testrun.exportTestResults.detailsHtml");

    }
    
    @Override
    @NotNull    
    public String getDescriptionHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.testrun.exportTestResults.descriptionHtml");
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTestRunParameter(factory, parameters);
        SharedLocalization localization = factory.context().localization();
        // The query is a script parameter, unlike the plain string parameters for template, file
        // name and label.
        parameters.put(queryParameter, factory.script(localization.getString("richpages.widget.testrun.exportTestResults.parameters.query")).build());
        // Sorting is offered over work item fields, and the parameter is marked as a dependency
        // target so that it can be updated from the test run selector.
        parameters.put(sortByParameter, factory.sorting(localization.getString("richpages.widget.testrun.exportTestResults.parameters.sortBy")).prototype().byEnum(PrototypeEnum.WorkItem).dependencyTarget(true).build());
        parameters.put(templateParameter, factory.string(localization.getString("richpages.widget.testrun.exportTestResults.parameters.template")).build());
        parameters.put(exportFileNameParameter, factory.string(localization.getString("richpages.widget.testrun.exportTestResults.parameters.exportFileName")).build());
        parameters.put(labelParameter, factory.string(localization.getString("richpages.widget.testrun.exportTestResults.parameters.label")).build());
        return parameters;
    }
    
    @Override
    protected boolean isTestRunParameterDepencySource() {
        // Makes the test run selector a dependency source, pairing it with the sort-by dependency
        // target handled in processParameterDependencies.
        return true;
    }
    
    @Override
    public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
        // The processor is given the sort-by key, so the selector and sortByParameter must stay in
        // step if either key changes.
        new TestRunSortByDependencyProcessor(context, sortByParameter).process();
    }
    
    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // The inline-block style is set on the context before the renderer runs, matching the
        // inline layout declared by isInline.
        context.setInlineBlockStyle();
        return new TestRunExportTestResultsWidgetRenderer(context).render();
    }
    
    @Override
    public boolean isInline() {
        // Reports this widget as inline.
        return true;
    }
}
