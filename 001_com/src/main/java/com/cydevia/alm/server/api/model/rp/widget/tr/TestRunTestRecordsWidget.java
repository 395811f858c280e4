/*
 * Defines a block-level rich page widget that lists the test records of one test run. Besides the
 * shared test run parameter, it declares a multi-value filter on test results, a column chooser
 * over test record fields, and an "advanced" group holding the row limit and two expand flags. The
 * renderer reads these parameters back through the public key constants declared here. Because the
 * widget reports its test run parameter as a dependency source, processParameterDependencies lets
 * the filter's options follow the selected run.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunTestRecordsWidget extends AbstractTestRunWidgetImpl {
    /**
     * These record fields are excluded from the column chooser, so they can never be picked as
     * table columns.
     */
    private static final StrictListImpl disallowedTestRecordFields = new StrictListImpl<String>("properties", "testParameters", "testStepResults");

    public static final String ID = "com.cydevia.testRunTestRecords";

    /**
     * These keys are shared with TestRunTestRecordsWidgetRenderer, which looks up the parameters
     * by the same constants. Changing a value here changes both the stored parameter key and what
     * the renderer reads.
     */
    public static final String filterByParameter = "filterBy";
    public static final String columnsParameter = "columns";
    public static final String topParameter = "top";
    public static final String expandInViewParameter = "expandInView";
    public static final String expandInPdfAndPrintParameter = "expandInPdfAndPrint";

    /**
     * The default row limit. The renderer also falls back to it when the stored top value is null.
     */
    public static final int topParameterDefaultValue = 50;

    public TestRunTestRecordsWidget() {
    }

    @NotNull
    @Override
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunTestRecords.png";
    }

    @NotNull
    @Override
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.testRecords.label");
    }

    @NotNull
    @Override
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.testrun.testRecords.detailsHtml");
    }

    @NotNull
    @Override
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.testRecords.descriptionHtml");
    }


    @NotNull
    @Override
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTestRunParameter(factory, parameters);

        SharedLocalization localization = factory.context().localization();

        // An enumeration over test results. Allowing no value matters because the renderer treats
        // an empty filter as "all executed records". The dependencyTarget flag lets the dependency
        // processor rescope it.
        EnumParameter.Builder filterByEnumBuilder = factory.enumeration(localization.getString("richpages.widget.testrun.testRecords.parameters.filterBy"), "testing/test-result" );
        parameters.put(filterByParameter, filterByEnumBuilder.allowMultipleValues(true).allowNoValue(true).dependencyTarget(true).build());

        FieldsParameter.Builder columnsBuilder = factory.fields(localization.getString("richpages.widget.testrun.testRecords.parameters.columns")).structure().testRecord();
        parameters.put(columnsParameter, columnsBuilder.disallowedFields(disallowedTestRecordFields).build());

        // Grouped under the literal key "advanced", which the renderer reads back by that same
        // string. The defaults are 50 rows, collapsed in normal view, and expanded in PDF and
        // print.
        RichPageParameter advancedParameters = createAdvancedParameterBuilder(factory)
            .add(topParameter, factory.integer(localization.getString("richpages.widget.testrun.testRecords.parameters.top")).value(topParameterDefaultValue).build())
            .add(expandInViewParameter, factory.bool(localization.getString("richpages.widget.testrun.testRecords.parameters.expandInView")).value(false).build())
            .add(expandInPdfAndPrintParameter, factory.bool(localization.getString("richpages.widget.testrun.testRecords.parameters.expandInPdfAndPrint")).value(true).build())
            .build();
        parameters.put("advanced", advancedParameters);

        return parameters;
    }

    @Override
    protected boolean isTestRunParameterDepencySource() {
        return true;
    }

    @Override
    public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
        // Passes the filter key so that the processor rescopes that enumeration to the chosen test
        // run.
        new TestRunTestRecordsDependencyProcessor(context, filterByParameter).process();
    }

    @NotNull
    @Override
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        return new TestRunTestRecordsWidgetRenderer(context).render();
    }

    @Override
    public boolean isInline() {
        return false;
    }
}
