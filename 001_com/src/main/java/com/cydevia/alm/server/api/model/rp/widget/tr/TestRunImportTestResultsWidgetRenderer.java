/*
 * Renders a link that starts a test result import from the browser, or a disabled label when the
 * import is not allowed. The constructor resolves the label and the optional template defect once,
 * from the widget parameters. render() checks disabledReason() first; only when it returns null
 * does it build the anchor. The click handler is attached only when isActionEnabled() is true, so
 * an enabled but inactive widget shows the link text with no action.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunImportTestResultsWidgetRenderer extends AbstractTestRunWidgetRenderer {

    /**
     * Never null: either the trimmed "label" parameter value or, when that is blank, the localized
     * default link label.
     */
    @NotNull
    protected final String label;

    /**
     * Resolved from the "templateDefect" parameter and may be null; its path is sent as the third
     * argument of the click call.
     */
    @Nullable
    protected final WorkItem templateDefect;

    public TestRunImportTestResultsWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
        // getLabel reads the inherited localization field, which is why it runs after
        // super(context).
        label = getLabel(context);
        ObjectSelectorParameter templateDefectParameter = context.parameter("templateDefect");
        templateDefect = getWorkItemForParameter(templateDefectParameter);
    }

    @NotNull
    private String getLabel(@NotNull RichPageWidgetCommonContext context) {
        StringParameter labelParameter = context.parameter("label");
        // The result is tested with isEmpty() directly, so a value of only spaces (for example "
        // ") falls back to the localized default.
        String labelValue = StringUtils.trimNotNull(labelParameter.value());
        if (labelValue.isEmpty()) {
            return localization.getString("richpages.widget.testrun.importTestResults.defaultLinklabel");
        }
        return labelValue;
    }
    
    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        // A non-null reason replaces the whole link with a disabled label that carries the reason,
        // and nothing else is rendered.
        String disabledReason = disabledReason();
        if (disabledReason != null) {
            createDisabledLabel(builder, label, disabledReason);
            return;
        }

        HtmlTagBuilder link = builder.tag().a();
        HtmlAttributesBuilder linkAttributes = link.attributes()
            .className("cydevia-TestRunImportTestResultsWidget-link");
        // When this is false the anchor still renders with its class and label text, but it gets
        // no onclick handler.
        if (isActionEnabled()) {
            String testRunId = testRun.fields().id().get();
            String projectId = ObjectUtils.notNull(testRun.fields().project().get()).fields().id().get();
            String templateDefectId = getWorkItemPath(templateDefect);
            // The generated call passes projectId, testRunId and templateDefectId, in that order,
            // as string arguments to top.importTestResults.
            linkAttributes.onClickMethod()
                .call("top.importTestResults")
                .string(projectId)
                .string(testRunId)
                .string(templateDefectId);
        }
        
        link.append()
            .text(label);
    }

    /**
     * Checks run in a fixed order and the first match wins: history, then Excel execution
     * permission, then general execute permission. For example, a history revision reports the
     * history error even when permissions are also missing.
     */
    @Nullable
    private String disabledReason() {
        if(isHistory(testRun)) {
            return localization.getString("richpages.widget.testrun.importTestResults.historyError");
        }

        String testRunId = testRun.fields().id().get();
        if(!testRun.can().executeTestsUsingExcel()) {
            return localization.getString("permission.denied.executeTestRun.excelRoundTrip");
        }

        if(!testRun.can().execute()) {
            // A template run without execute permission gets its own template-specific message,
            // with the test run ID as the argument.
            if(testRun.fields().isTemplate().get()) {
                return localization.getString("permission.denied.importTestRunResults.template", testRunId);
            }

            return localization.getString("permission.denied.executeTestRun", testRunId);
        }
        
        return null;
    }
}
