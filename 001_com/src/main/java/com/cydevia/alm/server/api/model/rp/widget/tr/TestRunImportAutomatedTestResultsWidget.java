/*
 * Declares the inline rich page widget for importing automated test results. It supplies the
 * widget's icon and its localized label, details and description. It defines the parameters: a
 * test run, template defect and template test case selectors, and two integer limits on created
 * defects. Rendering sets an inline block style and hands off to
 * TestRunImportAutomatedTestResultsWidgetRenderer. That renderer reads the parameters back through
 * the same public key constants declared here.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunImportAutomatedTestResultsWidget extends AbstractTestRunWidgetImpl {
    public static final String ID = "com.cydevia.testRunImportAutomatedTestResults"; //$NON-NLS-1$
    
    /**
     * These keys are shared with the renderer, which looks each parameter up by the same constant.
     * Changing one here changes what the renderer reads.
     */
    public static final String templateDefectParameter = "templateDefect"; //$NON-NLS-1$
    public static final String templateTestCaseParameter = "templateTestCase"; //$NON-NLS-1$
    public static final String maxCreatedDefectsParameter = "maxCreatedDefects"; //$NON-NLS-1$
    public static final String maxCreatedDefectsPercentParameter = "maxCreatedDefectsPercent"; //$NON-NLS-1$
    
    @NotNull
    @Override
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunImportAutomatedTestResults.png"; //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.importAutomatedTestResults.label"); //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.importAutomatedTestResults.detailsHtml"); //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.importAutomatedTestResults.descriptionHtml"); //$NON-NLS-1$
    }

    @NotNull
    @Override
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // The map is filled with the test run parameter from the base class, then the two template
        // selectors, then the two integer limits.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();
        defineTestRunParameter(factory, parameters);
        SharedLocalization localization = factory.context().localization();
        // Both template selectors are built by the same factory method and differ only in their
        // localized titles.
        parameters.put(templateDefectParameter, createTemplateWorkItemParameter(factory,
                localization.getString("richpages.widget.testrun.importAutomatedTestResults.parameters.templateDefect"))); //$NON-NLS-1$
        parameters.put(templateTestCaseParameter, createTemplateWorkItemParameter(factory,
                localization.getString("richpages.widget.testrun.importAutomatedTestResults.parameters.templateTestCase"))); //$NON-NLS-1$
        // The integer parameters set no lower bound here. A negative value is accepted at
        // definition time and only reported as a warning by the renderer.
        parameters.put(maxCreatedDefectsParameter, factory.integer(
                localization.getString("richpages.widget.testrun.importAutomatedTestResults.parameters.maxCreatedDefects")).build()); //$NON-NLS-1$
        parameters.put(maxCreatedDefectsPercentParameter, factory.integer(
                localization.getString("richpages.widget.testrun.importAutomatedTestResults.parameters.maxCreatedDefectsPercent")).build()); //$NON-NLS-1$
        return parameters;
    }
    
    @NotNull
    protected ObjectSelectorParameter createTemplateWorkItemParameter(@NotNull ParameterFactory factory, @NotNull String parameterTitle) {
        // The selector allows only work items, starts from the current scope, adds that scope to
        // its default query, and uses the default sort string "~created".
        return factory.objectSelector(parameterTitle).allowedPrototypes(PrototypeEnum.WorkItem).current().addCurrentScopeToDefaultQuery(true).defaultSort("~created").build(); //$NON-NLS-1$
    }    
    
    @Override
    protected boolean isTestRunParameterDepencySource() {
        return true;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @NotNull
    @Override
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // The inline block style is set on the context before a new renderer is created for this
        // single call.
        context.setInlineBlockStyle();
        return new TestRunImportAutomatedTestResultsWidgetRenderer(context).render();
    }
}
