/*
 * Declares the inline rich page widget for importing test results. It supplies an icon, a
 * localized label, details, description and a single tag. It defines three parameters: the test
 * run, a free-text label and a template defect work item selector. Rendering sets an inline block
 * style on the context and hands off to TestRunImportTestResultsWidgetRenderer. That renderer is
 * created anew for each render call.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunImportTestResultsWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunImportTestResults"; //$NON-NLS-1$
    /**
     * Public key constants under which the label and template defect parameters are stored in the
     * parameter map.
     */
    public static final String labelParameter = "label"; //$NON-NLS-1$
    public static final String templateDefectParameter = "templateDefect"; //$NON-NLS-1$
    
    @Override
    public boolean isInline() {
        return true;
    }

    @NotNull
    @Override
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/import-test-results.png"; //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.importTestResults.label"); //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.importTestResults.detailsHtml"); //$NON-NLS-1$
    }

    @NotNull
    @Override
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.importTestResults.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        // The widget carries exactly one tag, the localized test runs tag.
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.testRuns")); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // Parameters are added in the order test run, label, template defect. The test run
        // definition comes from the base class.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTestRunParameter(factory, parameters);
        defineLabelParameter(factory, parameters);
        defineTemplateDefectParameter(factory, parameters);
        return parameters;
    }
 
    private void defineLabelParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        parameters.put(labelParameter, createLabelParameter(factory,
                factory.context().localization().getString("richpages.widget.testrun.importTestResults.parameters.label"))); //$NON-NLS-1$
    }
    
    @NotNull
    private static StringParameter createLabelParameter(@NotNull ParameterFactory factory, @NotNull String parameterTitle) {
        // The label parameter is a plain string parameter with no default set here.
        return factory.string(parameterTitle).build();
    }

    private void defineTemplateDefectParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        parameters.put(templateDefectParameter, createTemplateDefectParameter(factory,
                factory.context().localization().getString("richpages.widget.testrun.importTestResults.parameters.templateDefect"))); //$NON-NLS-1$
    }

    @NotNull
    private ObjectSelectorParameter createTemplateDefectParameter(@NotNull ParameterFactory factory, @NotNull String parameterTitle) {
        // The selector allows only work items, starts from the current scope, and adds that scope
        // to its default query. Its sort comes from getTemplateDefectDefaultSort.
        return factory.objectSelector(parameterTitle).allowedPrototypes(PrototypeEnum.WorkItem)
                .current().addCurrentScopeToDefaultQuery(true).defaultSort(getTemplateDefectDefaultSort()).build();
    }

    @NotNull	
	private String getTemplateDefectDefaultSort() {
		// A fixed sort string; it is the same "~created" value used by the automated import
		// widget's selectors.
		return "~created"; //$NON-NLS-1$
	}

	@NotNull
    @Override
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
		// The inline block style must be set on the context before the renderer produces its HTML.
		context.setInlineBlockStyle();
        return new TestRunImportTestResultsWidgetRenderer(context).render();
    }
}
