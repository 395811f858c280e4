/*
 * Renders the button that imports automated test results into a test run. The constructor resolves
 * the template defect and template test case work items and reads two optional integer limits,
 * warning on negative values. render computes disabledReason once and builds an
 * OpenInTableButtonWidgetRenderer whose link configuration captures that reason. The link gets an
 * onclick calling top.importAutomatedTestResults only when the action is enabled and no reason
 * exists. Otherwise the button is marked disabled with the reason.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.server.api.model.rp.widget.OpenInTableButtonWidgetRenderer;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.core.util.ObjectUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunImportAutomatedTestResultsWidgetRenderer extends AbstractTestRunWidgetRenderer {
    /**
     * Both template fields may be null when no work item is selected. getWorkItemPath then
     * supplies the argument passed to the click handler.
     */
    @Nullable
    protected final WorkItem templateDefect;
    @Nullable
    protected final WorkItem templateCase;
    @Nullable
    protected final Integer maxCreatedDefects;
    @Nullable
    protected final Integer maxCreatedDefectsPercent;
    
    public TestRunImportAutomatedTestResultsWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
        ObjectSelectorParameter templateDefectParameter = (ObjectSelectorParameter) context.parameter(TestRunImportAutomatedTestResultsWidget.templateDefectParameter);
        templateDefect = getWorkItemForParameter(templateDefectParameter);
        ObjectSelectorParameter templateCaseParameter = (ObjectSelectorParameter) context.parameter(TestRunImportAutomatedTestResultsWidget.templateTestCaseParameter);
        templateCase = getWorkItemForParameter(templateCaseParameter);
        IntegerParameter maxCreatedDefectsParameter = (IntegerParameter) context.parameter(TestRunImportAutomatedTestResultsWidget.maxCreatedDefectsParameter);
        maxCreatedDefects = maxCreatedDefectsParameter.value();
        // Only values below zero warn, so zero is accepted. A value such as -5 produces the
        // warning but is still stored and passed on.
        if (maxCreatedDefects != null && maxCreatedDefects.intValue() < 0) {
            reportWarning(localization.getString("richpages.widget.testrun.importAutomatedTestResults.invalidNumberValue", //$NON-NLS-1$
                    maxCreatedDefectsParameter.label()));
        }
        IntegerParameter maxCreatedDefectsPercentParameter = (IntegerParameter) context.parameter(TestRunImportAutomatedTestResultsWidget.maxCreatedDefectsPercentParameter);
        maxCreatedDefectsPercent = maxCreatedDefectsPercentParameter.value();
        if (maxCreatedDefectsPercent != null && maxCreatedDefectsPercent.intValue() < 0) {
            reportWarning(localization.getString("richpages.widget.testrun.importAutomatedTestResults.invalidNumberValue", //$NON-NLS-1$
                    maxCreatedDefectsPercentParameter.label()));
        }
    }

    @Override
    protected void render(@NotNull final HtmlFragmentBuilder builder) {
        String label = localization.getString("richpages.widget.testrun.importAutomatedTestResults.buttonLabel"); //$NON-NLS-1$
        String description = localization.getString("richpages.widget.testrun.importAutomatedTestResults.buttonDescription"); //$NON-NLS-1$
        String disabledReason = disabledReason();
        // The anonymous subclass reads disabledReason, so that local must be computed before the
        // button is built.
        OpenInTableButtonWidgetRenderer button = new OpenInTableButtonWidgetRenderer(label, description, null){
            @Override
            protected void configureLinkAttributes(HtmlTagBuilder a) {
                HtmlAttributesBuilder linkAttributes = a.attributes().className("cydevia-TestRunImportTestResultsWidget-link"); //$NON-NLS-1$
                // Both conditions are required. A button disabled by permission or history still
                // renders its class, but gets no click handler.
                if (isActionEnabled() && disabledReason == null) {
                    String testRunId = testRun.fields().id().get();
                    // The project id comes from the run's project field, and notNull is applied to
                    // that project before its id is read.
                    String projectId = ObjectUtils.notNull(testRun.fields().project().get()).fields().id().get();
                    // A project "P" and run "R" give the path "P/R".
                    String testRunPath =projectId + "/" + testRunId; //$NON-NLS-1$
                    String templateDefectId = getWorkItemPath(templateDefect);
                    String templateCaseId = getWorkItemPath(templateCase);
                    // Objects.toString with a null default turns an unset limit into null and a
                    // limit of 10 into "10", so the client receives either a number string or
                    // null.
                    linkAttributes.onClickMethod().call("top.importAutomatedTestResults").string(testRunPath) //$NON-NLS-1$
                            .string(templateDefectId).string(templateCaseId)
                            .string(Objects.toString(maxCreatedDefects, null))
                            .string(Objects.toString(maxCreatedDefectsPercent, null));
                }
            }
        };
        // setDisabled is applied after the button is built and before render, so the rendered
        // button carries the reason.
        if (disabledReason != null) {
            button.setDisabled(disabledReason);
        }
        button.render(context, builder);
    }

    @Nullable
    private String disabledReason() {
        // The checks run in order, and the first failing one supplies the message: xUnit import
        // permission, then execute permission (with a separate message for template runs), then
        // history state.
        String testRunId = testRun.fields().id().get();
        if (!testRun.can().importTestResultsFromXUnit()) {
            return localization.getString("permission.denied.executeTestRun.importXUnit"); //$NON-NLS-1$
        }
        if (!testRun.can().execute()) {
            if (testRun.fields().isTemplate().get()) {
                return localization.getString("permission.denied.executeTestRun.template", testRunId); //$NON-NLS-1$
            }
            return localization.getString("permission.denied.executeTestRun", testRunId); //$NON-NLS-1$
        }
        if (isHistory(testRun)) {
            return localization.getString("richpages.widget.testrun.importAutomatedTestResults.historyError"); //$NON-NLS-1$
        }
        return null;
    }
}
