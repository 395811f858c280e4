/*
 * Lets a user upload an Excel workbook of test results for one test run, preview the import on the
 * server, then run it, with a signature step when one is required. performImport uploads the file
 * and passes the server path, with the test run, defect template and retest parameters, to
 * startImport. startImport calls the import service with the xlsxRoundtrip importer, and the
 * response is rendered as HTML into pageContainer. A preview response stores the path and
 * parameters in lastPreviewData, so a later Import reuses them without uploading again. setButtons
 * switches the four dialog buttons at each stage, and getContent must run before any import
 * because it creates the container and form widgets the later steps read.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExcelTestsImportPage extends AbstractDialogPage {

    /**
     * Importer id sent to the service on every preview and import call.
     */
    private static final String EXCEL_ROUNDTRIP_IMPORTER = "xlsxRoundtrip";

    /**
     * These keys serve both as map keys and as the parameter names inside each JSExportParameter,
     * and the map keeps them in this insertion order.
     */
    private static final String PARAM_TESTRUN = "testrun";
    private static final String PARAM_DEFECT_TEMPLATE_ID = "defectTemplateId";
    private static final String PARAM_RETEST = "retest";

    private HTMLRPCAwareContainer pageContainer;
    private HTMLComposite composite;
    private JSFileUpload fileUpload;
    private JSCheckBox retestCheckBox;
    /**
     * One async proxy, created when the class loads, is shared by every page instance.
     */
    private static final ImportExportDataServiceAsync service = (ImportExportDataServiceAsync) CydeviaRPCRB
            .setTo((ImportExportDataServiceAsync) GWT.create(ImportExportDataService.class));

    /**
     * Filled lazily by css2 and shared across instances, so the style sheet is injected only once.
     */
    private static ExcelTestsImportPage.CssBundle CSSB;

    private JSWizardButton importButton;
    private JSWizardButton previewButton;
    private JSWizardButton closeButton;

    private final String testRunId;
    private final String templateDefectId;
    private final IScope scope;
    private final boolean retestAllowed;
    private final boolean signatureRequired;

    @NotNull
    private final SecureActionsDelegate secureActionsDelegate;

    /**
     * Path and parameters from the most recent preview response. When set, handleImport reuses
     * them instead of reading the form and uploading again. It is set after any preview response,
     * successful or not.
     */
    private PreviewData lastPreviewData;

    public interface CSS extends CssResource {

        String Container();

        String ParameterCell();

        String ParameterValue();

        String HelpStyleClass();

        String ButtonLabel();

        String LinkButton();

        String LinkButtonData();
    }

    protected interface CssBundle extends ClientBundle {

        @ClientBundle.Source("ImportDialogPage.css")
        ExcelTestsImportPage.CSS css();
    }

    /**
     * Pair captured from a preview so that the same server-side file and options feed the real
     * import.
     */
    private static class PreviewData {
        final String filePath;

        final Map<String, JSExporter.JSExportParameter> params;

        public PreviewData(String filePath, Map<String, JSExporter.JSExportParameter> params) {
            this.filePath = filePath;
            this.params = params;
        }
    }

    /**
     * Creates the bundle and injects its CSS on the first call; later calls return the cached
     * bundle's resource.
     */
    public static final ExcelTestsImportPage.CSS css2() {
        if (CSSB == null) {
            CSSB = (ExcelTestsImportPage.CssBundle) GWT.create(ExcelTestsImportPage.CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Builds the three buttons the page owns and registers them as children; the cancel button and
     * closeCallBack come from the base class. When a signature is required the Import button
     * starts hidden, so the user must preview first. Otherwise Import is offered at once, next to
     * Preview and Cancel.
     */
    public ExcelTestsImportPage(String testRunId, String templateDefectId, boolean retestAllowed, boolean signatureRequired, IScope scope) {
        this.testRunId = testRunId;
        this.templateDefectId = templateDefectId;
        this.retestAllowed = retestAllowed;
        this.signatureRequired = signatureRequired;
        this.scope = scope;
        this.secureActionsDelegate = new SecureActionsDelegate();
        this.importButton = new JSWizardButton(Localization.getString("macro.import-test-results.dialog.import"), "/cydevia/ria/images/wizards/start.gif",
                null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        ExcelTestsImportPage.this.handleImport();
                    }
                }, false, false);
        this.registerChild(this.importButton);
        this.previewButton = new JSWizardButton(Localization.getString("macro.import-test-results.dialog.preview"), "/cydevia/ria/images/wizards/start.gif",
                null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        ExcelTestsImportPage.this.handlePreview();
                    }
                }, false, false);
        this.registerChild(this.previewButton);
        this.closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // Close is shown only after an import or preview has started, and it just runs the
                // inherited close callback.
                ExcelTestsImportPage.this.closeCallBack.callBack();
            }
        }, false, false);
        this.registerChild(this.closeButton);
        this.setButtons(!signatureRequired, true, false, true);
    }

    @Override
    protected String getTitle() {
        return Localization.getString("macro.import-test-results.dialog.title");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/documents/type_big_excel.gif";
    }

    /**
     * Returns null; the page's own Import and Preview buttons drive the work instead.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }

    /**
     * Sets the visibility of the four dialog buttons. The stages used in this class are: initial
     * (Preview and Cancel, plus Import when no signature is needed), request running (Close only),
     * after a preview (Import and Cancel), and nothing to import or a failed preview (Cancel
     * only).
     */
    private void setButtons(boolean importVisible, boolean previewVisible, boolean closeVisible, boolean cancelVisible) {
        this.importButton.setVisible(importVisible);
        this.previewButton.setVisible(previewVisible);
        this.cancelButton.setVisible(cancelVisible);
        this.closeButton.setVisible(closeVisible);
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        this.importButton.render(builder);
        this.previewButton.render(builder);
        this.closeButton.render(builder);
        this.cancelButton.render(builder);
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * The container must exist before create runs, because create puts the form into it; later,
     * setHTMLContent replaces that form with the results.
     */
    @Override
    protected IHTMLJsWidget getContent() {
        this.pageContainer = new HTMLRPCAwareContainer();
        this.create();
        return this.pageContainer;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    /**
     * Lays out a two-column grid: a file label and upload field, then a full-width row holding the
     * retest check box and its label.
     */
    private void create() {
        this.composite = new HTMLComposite();
        this.registerChild(this.composite);
        this.composite.setLayout(new GridLayout(2, "5", ExcelTestsImportPage.css2().Container(), (String) null));
        // build items for the composite
        this.composite.addChild(new HTMLTextWidget(Localization.getString("definition.file") + ":"), null);
        this.fileUpload = new JSFileUpload();
        this.composite.addChild(this.fileUpload, null);

        HTMLComposite optionsComposite = new HTMLComposite();
        optionsComposite.setLayout(new GridLayout(2, "0", null, "padding-top: 10px;"));

        this.retestCheckBox = new JSCheckBox(null, false, false);
        optionsComposite.addChild(this.retestCheckBox, new GridLayout.Data(null, "vertical-align:middle;padding-top:0px;"));
        optionsComposite.addChild(new HTMLTextWidget(Localization.getString("macro.import-test-results.dialog.retest")),
                new GridLayout.Data(null, "padding: 3px 0px 3px 5px;"));

        // When retest is not allowed, the box is made read-only and gets a tooltip explaining why.
        if (!this.retestAllowed) {
            this.retestCheckBox.setReadOnly(true);
            this.retestCheckBox.setTooltip(Localization.getString("macro.import-test-results.dialog.retest.disabled.tooltip"));
        }

        // A colspan of 2 makes the options row span both grid columns.
        GridLayout.Data layoutData = new GridLayout.Data();
        layoutData.colspan = 2;
        this.composite.addChild(optionsComposite, layoutData);

        this.pageContainer.setContent(this.composite);
    }

    protected void handlePreview() {
        this.performImport(true);
    }

    /**
     * After a preview, Import reuses the stored server path and parameters, so no second upload
     * happens and the retest value is the one read at preview time. Without a preview, it uploads
     * and imports directly.
     */
    protected void handleImport() {
        if (this.lastPreviewData != null) {
            this.startImport(this.lastPreviewData.filePath, false, this.lastPreviewData.params);
        } else {
            this.performImport(false);
        }
    }

    private void performImport(final boolean preview) {
        // Stops with an alert, and sends no request, when no file is chosen.
        if (!this.fileUpload.isFilled()) {
            JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile"));
            return;
        }

        // The parameters are captured now, before the asynchronous upload, and this same map later
        // goes into lastPreviewData.
        final Map<String, JSExporter.JSExportParameter> params = new LinkedHashMap<String, JSExporter.JSExportParameter>();
        params.put(PARAM_TESTRUN, new JSExporter.JSExportParameter(PARAM_TESTRUN, PARAM_TESTRUN, null, this.testRunId));
        params.put(PARAM_DEFECT_TEMPLATE_ID,
                new JSExporter.JSExportParameter(PARAM_DEFECT_TEMPLATE_ID, PARAM_DEFECT_TEMPLATE_ID, null, this.templateDefectId));
        boolean retest = this.retestCheckBox.isChecked();
        params.put(PARAM_RETEST, new JSExporter.JSExportParameter(PARAM_RETEST, PARAM_RETEST, null, retest));

        // The service call starts only from the upload callback, once the server path of the
        // uploaded file is known.
        this.fileUpload.upload(new JSFileUpload.ICallback() {

            @Override
            public void fileUploaded(String serverPath) {
                ExcelTestsImportPage.this.startImport(serverPath, preview, params);
            }

            // Returns false with no other handling; the buttons have not been changed yet, so
            // Preview and Import stay available.
            @Override
            public boolean fileUploadFailed(Throwable caught) {
                return false;
            }
        });
    }

    /**
     * Shows only Close while the request runs, so Import, Preview and Cancel cannot be clicked
     * until results arrive.
     */
    protected void startImport(final String filePath, final boolean preview, final Map<String, JSExporter.JSExportParameter> params) {
        this.setButtons(false, false, true, false);

        // Only a real import with signatureRequired goes through the signature step, and previews
        // always run unsigned. The delegate calls back with the signed flag and is also given
        // closeCallBack.
        if (this.signatureRequired && !preview) {
            SecureActionsDelegate.SecureRunnable okCallback = new SecureActionsDelegate.SecureRunnable() {
                @Override
                public void run(boolean signed) {
                    ExcelTestsImportPage.this.startImportInternal(signed, filePath, preview, params);
                }
            };
            this.secureActionsDelegate.handleSecureActionInternal(okCallback, closeCallBack);
        } else {
            this.startImportInternal(false, filePath, preview, params);
        }
    }

    private void startImportInternal(boolean signed, @NotNull final String filePath, final boolean preview, final Map<String, JSExporter.JSExportParameter> params) {
        // Sends the preview and signed flags and the uploaded path to the service, under the
        // xlsxRoundtrip importer and the page's scope.
        ExcelTestsImportPage.service.startImport(EXCEL_ROUNDTRIP_IMPORTER, null, preview, signed, filePath, params, null, this.scope,
                new RPCWidgetCallback<JSImportData.JSImportInfo>(null, this.pageContainer, true) {

                    @Override
                    public void callback(JSImportData.JSImportInfo data) {
                        // Ignores a response that arrives after the page was removed from its
                        // parents, so nothing is rendered into a closed dialog.
                        if (!ExcelTestsImportPage.this.isRegisteredWithParents()) {
                            return;
                        }
                        ExcelTestsImportPage.this.showResults(data, preview, filePath, params);
                    }
                });
    }

    /**
     * Stores the preview and shows Import and Cancel before rendering. Rendering then hides Import
     * again when there is nothing to import or the preview failed, so this order matters.
     */
    protected void showResults(JSImportData.JSImportInfo data, boolean preview, String filePath, Map<String, JSExporter.JSExportParameter> params) {
        if (preview) {
            this.lastPreviewData = new PreviewData(filePath, params);
            this.setButtons(true, false, false, true);
        }
        this.showResults(data, preview);
    }

    /**
     * Builds the whole result view as one HTML string and swaps it into the container, replacing
     * the form. The executed count is the sum of all per-result counts, or 0 when the response has
     * no import result.
     */
    private void showResults(@NotNull JSImportData.JSImportInfo data, boolean preview) {
        HTMLBuilder html = new HTMLBuilder();

        int numberOfExecutedTests = 0;
        if (data.importResult != null) {
            numberOfExecutedTests = this.countExecutedTests(data.importResult.getTestCasesByResult());
        }

        showImportMessage(data, preview, html, numberOfExecutedTests);
        showTestExecutionSummary(data, html, numberOfExecutedTests);

        this.pageContainer.setHTMLContent(html.toString());
    }

    private void showImportMessage(@NotNull JSImportData.JSImportInfo data, boolean preview, @NotNull HTMLBuilder html, int numberOfExecutedTests) {
        html.appendTable("5", "5", null, "margin:10px 10px;");
        html.appendElementStart("tr", null, null, null);

        // A successful run that executed no tests leaves only Cancel visible and shows the
        // nothing-to-import message.
        if (numberOfExecutedTests == 0 && data.successful) {
            this.setButtons(false, false, false, true);
            String message = Localization.getString("dialog.roundtrip.nothingToImport");
            html.appendElementStart("td", null, "padding-left: 0px;", " nowrap=\"nowrap\"");
            html.appendHTML(message);
            html.appendElementEnd("td");
        } else {
            String iconUrl;
            String message;
            // Example: a successful preview with 4 executed tests shows the approved icon and the
            // preview message with 4 filled in. A successful import shows the import-finished
            // message without a count, and any failure shows the rejected icon.
            if (data.successful) {
                if (preview) {
                    message = Localization.getString("dialog.roundtrip.previewFinished", String.valueOf(numberOfExecutedTests));
                } else {
                    message = Localization.getString("dialog.roundtrip.importFinished");
                }
                iconUrl = "/cydevia/ria/images/enums/req_status_approved.gif";
            } else {
                message = Localization.getString("dialog.roundtrip.importFailed");
                iconUrl = "/cydevia/ria/images/enums/req_status_rejected.gif";
            }

            html.appendElementStart("td", null, "vertical-align: bottom; padding-right: 0px;", null);
            html.appendImage(iconUrl, null, null, null);
            html.appendElementEnd("td");

            html.appendElementStart("td", null, "padding-left: 0px;", " nowrap=\"nowrap\"");
            html.appendHTML(message);
            html.appendElementEnd("td");

            // When a signature is required, a successful preview adds the localized signature
            // prompt message under the status text.
            if (this.signatureRequired && preview && data.successful) {
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                html.appendElementEnd("td");
                html.appendElementStart("td", null, "padding-left: 0px", null);
                html.appendHTML(Localization.getString("macro.import-test-results.dialog.signaturePromptMessage"));
                html.appendElementEnd("td");
                html.appendElementEnd("tr");
            }

            // After a real import, a link-style button opens the job log for the returned job id
            // in a new window.
            if (!preview) {
                html.appendElementStart("td", null, null, null);
                JButton logButton = new JButton(Localization.getString("definition.showLog"), null, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        JSUtil.openInNewWindow(JSJob.getJobLogUrl(data.id));
                    }
                }, false, css2().LinkButton());

                logButton.setLabelClass(css2().LinkButtonData());
                this.registerChild(logButton);
                logButton.render(html);
                html.appendElementEnd("td");
            }

            // A failed preview leaves only Cancel visible and shows the server's status message as
            // text below the main message.
            if (preview && !data.successful) {
                this.setButtons(false, false, false, true);
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                html.appendElementEnd("td");
                html.appendElementStart("td", null, "padding-left: 0px", null);
                html.appendText(data.statusMessage);
                html.appendElementEnd("td");
                html.appendElementEnd("tr");
            }

            html.appendElementEnd("tr");
            html.appendElementEnd("table");
        }
    }

    /**
     * Adds a second table only when there is an import result and at least one test was executed.
     * The View button uses the scope from the current navigation context, not the scope passed to
     * the constructor.
     */
    private void showTestExecutionSummary(@NotNull JSImportData.JSImportInfo data, @NotNull HTMLBuilder html, int numberOfExecutedTests) {
        final IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
        final JSImportData.JSImportResult importResult = data.importResult;

        if (importResult == null || numberOfExecutedTests == 0) {
            return;
        }

        if (data.importResult != null) {
            html.appendTable("5", "0", null, "margin:0px 0 0 50px;");

            if (importResult.getTestCasesByResult() != null) {
                LinkedHashMap<JSEnumOption, Integer> testCasesByResult = importResult.getTestCasesByResult();
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, " colspan=\"2\"");
                html.appendImage("/cydevia/ria/images/control/createdIcon.png", null, "vertical-align:middle; margin-right:5px;", null);

                int executedCount = this.countExecutedTests(testCasesByResult);

                // The singular label is used only for exactly one test. For example, counts of
                // passed 3 and failed 1 give 4 with the plural label, followed by the per-result
                // list.
                String executedLabel = executedCount + " " + (executedCount == 1 ? Localization.getString("macro.import-test-results.testCaseExecuted") :
                        Localization.getString("macro.import-test-results.testCasesExecuted"));

                if (executedCount > 0) {
                    executedLabel = executedLabel + ": ";
                    executedLabel = executedLabel + ExcelTestsImportPage.this.createExecutedTestsSummary(testCasesByResult);
                }

                html.appendHTML(executedLabel);

                html.appendElementEnd("td");
                html.appendElementEnd("tr");
            }

            // Updated work items get their own row. It shows a singular message for one item or
            // the count otherwise, plus a View button when the result carries a query.
            if (importResult.isUpdated()) {
                html.appendElementStart("tr", null, null, null);
                html.appendElementStart("td", null, null, null);
                html.appendImage("/cydevia/ria/images/control/changedIcon.png", null, "vertical-align:middle; margin-right:5px;", null);
                if (importResult.getUpdatedCount() == 1) {
                    html.appendHTML(Localization.getString("dialog.import.workitemChanged"));
                } else {
                    html.appendHTML(Localization.getString("dialog.import.workitemsChanged", String.valueOf(importResult.getUpdatedCount())));
                }
                html.appendElementEnd("td");
                if (importResult.getUpdatedQuery() != null) {
                    html.appendElementStart("td", null, null, null);
                    JButton createdButton = new JButton(Localization.getString("dialog.import.button.view"), null, null, new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            // Opens, in a new window, the tracker table for the updated query in
                            // the project of the current scope.
                            JSUtil.openInNewWindow("/cydevia/#"
                                    + PortalService.getPortal().createTrackerTableUrlHash(scope.getProjectId(), null, importResult.getUpdatedQuery(), null, null));
                        }
                    }, false, null);
                    createdButton.setLabelClass(css2().ButtonLabel());
                    this.registerChild(createdButton);
                    createdButton.render(html);
                    html.appendElementEnd("td");
                }
                html.appendElementEnd("tr");
            }

            html.appendElementEnd("table");
        }
    }

    /**
     * Joins the entries in the map's insertion order as key: value pairs, each key in its string
     * form, separated by commas. For example, two entries give "A: 3, B: 1", and an empty map
     * gives an empty string.
     */
    private String createExecutedTestsSummary(LinkedHashMap<JSEnumOption, Integer> testCasesByResult) {
        String result = "";

        for (Map.Entry<JSEnumOption, Integer> iter : testCasesByResult.entrySet()) {
            if (!result.isEmpty()) {
                result = result + ", ";
            }
            result = result + iter.getKey() + ": " + iter.getValue();
        }
        return result;
    }

    /**
     * Sums the per-result counts; an empty map gives 0.
     */
    private int countExecutedTests(LinkedHashMap<JSEnumOption, Integer> testCasesByResult) {
        int count = 0;
        for (int num : testCasesByResult.values()) {
            count += num;
        }
        return count;
    }
}
