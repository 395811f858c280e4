/*
 * Starts a ReqIF export on the server and shows its progress and outcome as a wizard page.
 * getUiProxy must run before initialize, because initialize reads the context and the panel that
 * getUiProxy stores. initialize calls startExport, and when a job id arrives it fills a vertical
 * panel with the running messages. It then waits for the job to end and replaces that content with
 * messages chosen by the result. The link helpers build HTML anchors, and getDocumentLink also
 * records the document URL in linkToDocument, which is opened at the end unless the job failed.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.reqif.ReqIfServiceAsync;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.SyncJobResult;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIfExportResultPage implements WizardPage {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the first UiContext given to getUiProxy; later calls never replace it.
     */
    private UiContext context;
    /**
     * Created once and kept; initialize swaps the content inside this panel instead of replacing
     * the widget.
     */
    private SharedRpcAwarePanel rpcAwarePanel;

    @NotNull
    private final String projectId;
    @NotNull
    private final SpecificationConfigurationsData configurations;
    // link to document with export result.
    private String linkToDocument;

    public ReqIfExportResultPage(@NotNull final String projectId,
            @NotNull final SpecificationConfigurationsData configurations) {
        this.projectId = projectId;
        this.configurations = configurations;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // The panel is created only on the first call, so repeated calls return the same widget
        // and keep any content that initialize has already set.
        if (this.rpcAwarePanel == null) {
            this.rpcAwarePanel = context.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White);
        }
        if (this.context == null) {
            this.context = context;
        }
        return this.rpcAwarePanel;
    }

    @Override
    public void initialize() {
        // Depends on getUiProxy having set this.context; if it is still null, this line throws a
        // NullPointerException.
        final ReqIfServiceAsync service = this.context.service().reqIfService();
        service.startExport(this.projectId, this.configurations, new RPCCallback<String>() {

            @Override
            public void callback(final String jobId) {

                // The panel is built only after the server returns a job id, and the inner
                // callback below fills this same panel instance again.
                final SharedPanel panel = ReqIfExportResultPage.this.context.create().composite().verticalPanel();
                // Through createDocumentHint and getDocumentLink, this call sets linkToDocument
                // before the wait starts, so the field is already filled when the result callback
                // opens it.
                createMessages(panel, ReqIfExportResultPage.this.context, jobId);
                ReqIfExportResultPage.this.rpcAwarePanel.setContent(panel);

                // The wait is nested in the start callback so that it always runs with a known job
                // id.
                service.waitForEndOfExport(jobId, new RPCCallback<SyncJobResult>() {

                    @Override
                    public void callback(final SyncJobResult jobResult) {
                        // Clears the running messages so that the outcome replaces them rather
                        // than being added below them.
                        panel.removeAll();
                        // FAILED is checked first and is the only branch that skips both the
                        // schema check and the opening of the document. Other results are handled
                        // in this order: OK, then OK_WITH_WARNINGS, and anything else gets the
                        // failure messages.
                        if (jobResult.isFAILED()) {
                            createErrorMessages(panel, ReqIfExportResultPage.this.context, jobId);
                        } else {
                            if (jobResult.isOK()) {
                                createFinishedMessages(panel, ReqIfExportResultPage.this.context, jobId);
                            } else if (jobResult.isOK_WITH_WARNINGS()) {
                                createFinishedWithWarningsMessages(panel, ReqIfExportResultPage.this.context, jobId);
                            } else {
                                createFailureMessages(panel, ReqIfExportResultPage.this.context, jobId);
                            }
                            // The schema message is added after the outcome message, so a job that
                            // finished with warnings and has an invalid schema shows both.
                            if (!jobResult.isXMLSchemaValid()) {
                                createInvalidXMLSchemaMessages(panel, ReqIfExportResultPage.this.context, jobId);
                            }
                            // open the export result right away.
                            JSUtil.openInWindow(ReqIfExportResultPage.this.linkToDocument, "_self", null);
                        }
                    }

                });

            }
        });
    }

    /**
     * Builds the running-state view: a title, a hint that ends with the document link, and a line
     * with links to the jobs monitor and the log.
     */
    private void createMessages(@NotNull final SharedPanel panel, @NotNull final UiContext context, @NotNull final String jobId) {

        panel.add(context.create().simple().label(context.localization().getString("dialog.reqif.exportResult.title"))
                .addStyleName("cydevia-reqif-title"));

        // The trailing space keeps hint1 and the hint2 text from running together.
        String hint = context.localization().getString("dialog.reqif.exportResult.hint1") + " ";

        hint += createDocumentHint(jobId);

        panel.add(context.create().simple().htmlLabel(hint).setStylePrimaryName("cydevia-reqif-resultContentHint"));

        final String html = createJobsAndLogLink(jobId);

        panel.add(context.create().simple().htmlLabel(html));
    }

    /**
     * Fills the finishedHint text with the document link as its first argument and the log link as
     * its second.
     */
    private void createFinishedMessages(final @NotNull SharedPanel panel, final @NotNull UiContext context, final @NotNull String jobId) {
        panel.add(context.create().simple().label(context.localization().getString("dialog.reqif.exportResult.title2"))
                .addStyleName("cydevia-reqif-title"));

        String hint;

        final String documentLink = getDocumentLink(jobId);
        final String logLink = getLogLink(jobId);

        hint = context.localization().getString("dialog.reqif.exportResult.finishedHint", documentLink, logLink);

        panel.add(context.create().simple().htmlLabel(hint));
    }

    /**
     * Uses the same title as the plain finished case; only the message key and the style name
     * differ.
     */
    private void createFinishedWithWarningsMessages(final @NotNull SharedPanel panel, final @NotNull UiContext context,
            final @NotNull String jobId) {
        panel.add(context.create().simple().label(context.localization().getString("dialog.reqif.exportResult.title2"))
                .addStyleName("cydevia-reqif-title"));

        String htmlLabel;

        final String documentLink = getDocumentLink(jobId);
        final String logLink = getLogLink(jobId);

        htmlLabel = context.localization().getString("dialog.reqif.exportFinishedWithWarnings", documentLink, logLink);

        panel.add(context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-reqif-message"));
    }

    /**
     * A failed export gets only a log link and no document link, since the document is not opened
     * on this branch.
     */
    private void createErrorMessages(final SharedPanel panel, final UiContext context, final String jobId) {

        panel.add(context.create().simple().label(context.localization().getString("dialog.reqif.exportFailedTitle"))
                .addStyleName("cydevia-reqif-title"));

        String htmlLabel;
        final String logLink = getLogLink(jobId);
        htmlLabel = context.localization().getString("dialog.reqif.exportFailed", logLink);

        panel.add(context.create().simple().htmlLabel(htmlLabel).addStyleName("cydevia-reqif-exportFailed"));
    }

    /**
     * This message key takes the log link first and the document link second, the reverse of the
     * order used by the finished messages.
     */
    private void createFailureMessages(final SharedPanel panel, final UiContext context, final String jobId) {

        panel.add(context.create().simple()
                .label(context.localization().getString("dialog.reqif.exportFinishedWithErrorsTitle"))
                .addStyleName("cydevia-reqif-title"));

        String htmlLabel;

        final String logLink = getLogLink(jobId);
        final String documentLink = getDocumentLink(jobId);

        htmlLabel = context.localization().getString("dialog.reqif.exportFinishedWithErrors", logLink, documentLink);

        panel.add(context.create().simple().htmlLabel(htmlLabel).addStyleName("cydevia-reqif-exportFailed"));
    }

    /**
     * Has no title of its own; the message is added below the outcome message that is already on
     * the panel.
     */
    private void createInvalidXMLSchemaMessages(final SharedPanel panel, final UiContext context, final String jobId) {


        String htmlLabel;

        final String logLink = getLogLink(jobId);
        htmlLabel = context.localization().getString(
                "dialog.reqif.exportFinishedWithXMLSchemaValidationFailed", logLink);

        panel.add(context.create().simple().htmlLabel(htmlLabel).addStyleName("cydevia-reqif-exportFailed"));
    }

    @NotNull
    private String createJobsAndLogLink(@NotNull final String jobId) {
        // Builds the project's encoded relative portal URL and appends "/monitor" to it to reach
        // the jobs list.
        final String jobsURL = this.context.createPortalLink().project(this.projectId).toEncodedRelativeUrl() + "/monitor";
        final String jobsLink = createHtmlLinkTo(jobsURL, this.context.localization().getString("dialog.reqif.importCydeviaJobs"));

        // hint3 takes two arguments: the jobs monitor link and the job's log link.
        return this.context.localization().getString("dialog.reqif.exportResult.hint3", jobsLink, getLogLink(jobId));
    }

    @NotNull
    private String createDocumentHint(final String jobId) {
        return this.context.localization().getString("dialog.reqif.exportResult.hint2", getDocumentLink(jobId));
    }

    @NotNull
    private String getDocumentLink(final String jobId) {

        // Side effect: stores the document URL in linkToDocument, which initialize later opens in
        // the same window. Example: job "42" gives
        // "/cydevia/synchronizer/rest_reqif/jobs/42/exportResult".
        this.linkToDocument = "/cydevia/synchronizer/rest_reqif/jobs/" + jobId + "/exportResult";

        return createHtmlLinkTo(this.linkToDocument, this.context.localization().getString("dialog.reqif.exportResult.here"));
    }

    @NotNull
    private String getLogLink(final String jobId) {
        // Example: job "42" gives "/cydevia/job-report/?jobId=42".
        final String logURL = "/cydevia/job-report/?jobId=" + jobId;
        return createHtmlLinkTo(logURL, this.context.localization().getString("form.monitor.job.log"));
    }

    /**
     * Builds an anchor with target "_blank", which opens in a new browsing context, and inserts
     * the URL and label as given. For example, ("/x", "Log") gives <a target="_blank"
     * style="color:#3488DC;" href="/x">Log</a>. Java string concatenation turns a null label into
     * the text "null".
     */
    @NotNull
    private String createHtmlLinkTo(@NotNull final String url, @Nullable final String label) {
        String html = "<a target=\"_blank\" style=\"color:#3488DC;\" href=\"" + url + "\">";
        html += label;
        html += "</a>";
        return html;
    }

    @Override
    public void next(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // Next always advances by exactly one page.
        stepByPagesCallback.callback(1);
    }

    @Override
    public void registerNextDisabledListener(@NotNull final ICallback<String> nextDisabledCallback) {
        // Reports no disabling message as soon as the listener is registered, so Next is not
        // blocked while the export runs.
        nextDisabledCallback.callback(null);
    }

    /**
     * Back navigation is never signalled from this page.
     */
    @Override
    public void registerBackListener(@NotNull final ICallback<Integer> backByPagesCallback) {
    }

    @Override
    public void cancel(@NotNull final ICallback<Boolean> cancelCallback) {
        // Cancelling is always allowed.
        cancelCallback.callback(true);
    }

    @NotNull
    @Override
    public String getNextLabel(@NotNull final UiContext context) {
        // Labels the Next button with the localized finish text.
        return context.localization().getString("definition.finish");
    }

    @Nullable
    @Override
    public IHTMLJsWidget getAdditionalToolbarContent(@NotNull final UiContext context, @NotNull final ICallback<Integer> gotoStepCallback) {
        return null;
    }

}
