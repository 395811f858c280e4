/*
 * Renders a link that exports a test run's test results to an xlsx file, or a disabled label when
 * the export is not allowed. The constructor reads the query, sort, template, file name and label
 * parameters once and keeps them in final fields. render first asks disabledReason; only if that
 * returns null does it build the link. When the action is enabled, the link's onclick calls
 * top.exportTests with arguments built by getProjectId, getDocumentPath, adjustQuery and
 * ensureFileName. In the editor, a named template that cannot be found adds a warning, but the
 * link is still rendered.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRuns;
import com.cydevia.alm.shared.api.utils.collections.CollectionUtils;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunExportTestResultsWidgetRenderer extends AbstractTestRunWidgetRenderer {
    private static final String FILE_EXTENSION = "xlsx"; //$NON-NLS-1$
    
    private final String query;
    private final String sortBy;
    private final String template;
    private final String exportFileName;
    private final String label;

    public TestRunExportTestResultsWidgetRenderer(RichPageWidgetCommonContext context) {
        super(context);
        
        ScriptParameter queryParameter = (ScriptParameter) context.parameter("query"); //$NON-NLS-1$
        this.query = queryParameter.value();
        
        SortingParameter sortByParameter = (SortingParameter) context.parameter("sortBy"); //$NON-NLS-1$
        // The sorting parameter is stored in its Lucene sort string form; a blank result is
        // replaced by "id" when the click handler is built.
        this.sortBy = sortByParameter.asLuceneSortString();
        
        StringParameter templateParameter = (StringParameter) context.parameter("template"); //$NON-NLS-1$
        this.template = StringUtils.getNullOrNotEmpty(templateParameter.value());
        
        StringParameter exportFileNamePrameter = (StringParameter) context.parameter("exportFileName"); //$NON-NLS-1$
        this.exportFileName = exportFileNamePrameter.value();
        // A name with invalid file characters only produces a warning; the value is still kept and
        // later passed to ensureFileName unchanged.
        if (this.exportFileName != null && !InvalidChars.FILE.isValidName(this.exportFileName)) {
            String parameterTitle = exportFileNamePrameter.label();
            reportWarning(localization.getString("validation.invalidCharacters", parameterTitle, InvalidChars.FILE.getInvalidCharsString())); //$NON-NLS-1$
        }
                
        StringParameter labelParameter = (StringParameter) context.parameter("label"); //$NON-NLS-1$
        // A blank or whitespace-only label falls back to the localized default, so the stored
        // label is taken from one of these two sources.
        this.label = !StringUtils.isEmptyTrimmed(labelParameter.value()) ? labelParameter.value() :
            context.localization().getString("richpages.widget.testrun.exportTestResults.parameters.label.default"); //$NON-NLS-1$
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        String disabledReason = disabledReason();
        // When a reason exists, only the disabled label is written and nothing below runs, so no
        // link or template warning appears.
        if (disabledReason != null) {
            createDisabledLabel(builder, label, disabledReason);
            return;
        }
        HtmlTagBuilder link = builder.tag().a();
        String projectId = getProjectId();
        String documentPath = getDocumentPath();
        
        // The template check runs only for the editor target and only when a non-blank template is
        // set, which avoids the lookup in other targets.
        if (context.target().isEditor() && !StringUtils.isEmptyTrimmed(template) && !templateExists(projectId, documentPath)) {
            builder.tag().span().append().html(
                    context.renderWarning(localization.getString("richpages.widget.testrun.exportTestResults.noSuchTemplateWarning", template))); //$NON-NLS-1$
        }
        HtmlAttributesBuilder linkAttributes = link.attributes().className("cydevia-TestRunExportTestResultsWidget-link"); //$NON-NLS-1$
        // Without an enabled action the link gets its class and text but no click handler.
        if (isActionEnabled()) {
            String testRunId = testRun.fields().id().get();
            // The string arguments go in a fixed order: project id, test run id, query, sort,
            // document path, template, file name. The document path and template may be null.
            linkAttributes.onClickMethod().call("top.exportTests").string(projectId).string(testRunId).string(adjustQuery())//$NON-NLS-1$
                .string(StringUtils.isEmptyTrimmed(sortBy) ? "id" : sortBy).string(documentPath).string(template) //$NON-NLS-1$
                .string(ensureFileName(this.exportFileName, testRunId));
        }
        
        link.append().text(label);
    }

    private boolean templateExists(@NotNull String projectId, @Nullable String documentPath) {
        // The cast requires transaction.testRuns() to be an InternalTestRuns; any other
        // implementation fails with a ClassCastException.
        return ((InternalTestRuns) transaction.testRuns()).exportTemplateExists(projectId, documentPath, template);
    }

    @NotNull
    private String getProjectId() {
        return ObjectUtils.notNull(testRun.getReferenceToCurrent().projectId());
    }

    @Nullable
    private String getDocumentPath() {
        // getIfCan may yield null, and a run with no document then gets a null path. Otherwise a
        // space path "S" and document name "D" give "S/D".
        Document document = testRun.fields().document().getIfCan();
        String documentPath = null;
        if (document != null) {
            DocumentReference dr = document.getReference();
            documentPath = dr.spaceReference().spacePath() + "/" + dr.name(); //$NON-NLS-1$
        }
        return documentPath;
    }

    @NotNull
    private String adjustQuery() {
        boolean emptyQuery = StringUtils.isEmptyTrimmed(query);
        // A run tied to a document uses the custom query unchanged, or falls back to the
        // not-executed-in-document query when the custom query is blank.
        if (testRun.fields().document().getIfCan() != null) {
            return emptyQuery ? testRun.queries().notExecutedTestCasesInDocument() : query;
        } else {
            if (emptyQuery) {
                return testRun.queries().notExecutedTestCases();
            } else {
                // A custom query on a run without a document is limited to the run's project span.
                // With projects A and B and query "status:open", the result is "project.id:(A B)
                // AND (status:open)".
                List<String> projectIds = new ArrayList<>();
                for (Project project: testRun.fields().projectSpan()) {
                    projectIds.add(project.getReferenceToCurrent().id());
                }
                // An empty project span falls back to the run's own project, so the project clause
                // is never empty.
                if (projectIds.isEmpty()) {
                    projectIds.add(getProjectId());
                }
                return  "project.id:(" + CollectionUtils.join(projectIds, " ") + ") AND (" + query + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    private String ensureFileName(@Nullable String fileName, @NotNull String testRunId) {
        // A blank name becomes the test run id plus ".xlsx", e.g. "42.xlsx". A name whose
        // extension is not xlsx, compared ignoring case, gets ".xlsx" appended. A name already
        // ending in ".XLSX" is kept as is.
        if (StringUtils.isEmptyTrimmed(fileName)) {
            return testRunId + "." + FILE_EXTENSION; //$NON-NLS-1$
        } else if (!FileHelper.getExtension(fileName).equalsIgnoreCase(FILE_EXTENSION)) {
            return fileName + "." + FILE_EXTENSION; //$NON-NLS-1$
        }
        return fileName;
    }
    
    @Nullable
    private String disabledReason() {
        // The checks run in order, and the first failing one supplies the message: history state,
        // then Excel round-trip permission, then execute permission.
        if (isHistory(testRun)) {
            return localization.getString("richpages.widget.testrun.exportTestResults.historyError"); //$NON-NLS-1$
        }
        String testRunId = testRun.fields().id().get();
        if (!testRun.can().executeTestsUsingExcel()) {
            return localization.getString("permission.denied.executeTestRun.excelRoundTrip"); //$NON-NLS-1$
        }
        if (!testRun.can().execute()) {
            // A template run without execute permission gets its own export-specific message
            // naming the run id.
            if (testRun.fields().isTemplate().get()) {
                return localization.getString("permission.denied.exportTestRun.template", testRunId); //$NON-NLS-1$
            }
            return localization.getString("permission.denied.executeTestRun", testRunId); //$NON-NLS-1$
        }
        return null;
    }
}
