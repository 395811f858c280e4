/*
 * Client-side page of the round-trip import dialog: the user picks a file, sets the overwrite and
 * comments-only options, and starts the import. The start button or the dialog's OK action runs
 * handleStart, which checks that a file is chosen, optionally saves the options, and uploads the
 * file. startImport then shows a progress panel and asks the server to validate the file, and
 * startImportAfterValidation runs the import in the current navigation scope and shows a result
 * panel with a log button. One container swaps between the form, progress and result views, and
 * the finished flag links the import result to the close handler. getContent must run before any
 * start, because it creates the widgets that the later steps read.
 */
package com.cydevia.alm.tracker.web.js.internal.roundtrip;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.roundtrip.RoundTripService;
import com.cydevia.alm.ui.client.roundtrip.RoundTripServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.roundtrip.ValidationMessage;
import com.cydevia.portal.shared.roundtrip.WordRTImportSaveData;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JFieldSet;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class RoundTripImportDialogPage extends AbstractDialogPage {

    /**
     * Key under which the remembered options are written in handleStart and read back in
     * getContent.
     */
    private static final String WORD_RT_IMPORT_CONFIG = "word_rt_import_config";
    private RoundTripImportDialog.IRoundTripCallback roundTripCallback;
    /**
     * Set only when the import RPC reports success; the close handler reads it to decide whether
     * to notify the caller's callback.
     */
    private boolean finished;
    /**
     * Static, so one bundle instance and one stylesheet injection serve every page instance.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls return the
     * same CSS resource.
     */
    public static final CSS style() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public RoundTripImportDialogPage(RoundTripImportDialog.IRoundTripCallback callback) {
        roundTripCallback = callback;
        // Runs the same start path as the OK callback from getOkCallBack.
        startButton = new JSWizardButton(Localization.getString("definition.start"), "/cydevia/ria/images/wizards/start.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleStart();
            }
        }, false, false);
        registerChild(startButton);
        closeButton = new JSWizardButton(Localization.getString("definition.close"), "/cydevia/ria/images/wizards/close.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Closes the dialog first and then notifies the callback only if an import
                // succeeded; closing after a failed or rejected import notifies nobody.
                RoundTripImportDialogPage.this.closeCallBack.callBack();
                if (RoundTripImportDialogPage.this.roundTripCallback != null && finished) {
                    RoundTripImportDialogPage.this.roundTripCallback.finished();
                }
            }
        }, false, false);
        registerChild(closeButton);

        // Initial state: start and cancel are visible and close is hidden until an import is
        // running.
        setButtons(true, false, true);
    }

    /**
     * cancelButton is not declared here and comes from AbstractDialogPage.
     */
    private void setButtons(boolean start, boolean close, boolean cancel) {
        startButton.setVisible(start);
        cancelButton.setVisible(cancel);
        closeButton.setVisible(close);
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        // The render order fixes the on-screen order: start, close, cancel.
        startButton.render(builder);
        closeButton.render(builder);
        cancelButton.render(builder);
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.roundtrip.importTitle");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/round_trip_import_big.png";
    }

    /**
     * The async proxy is created through GWT.create and passed through CydeviaRPCRB.setTo; both
     * the validation call and the import call use it.
     */
    private final RoundTripServiceAsync service = (RoundTripServiceAsync) CydeviaRPCRB.setTo(GWT.create(RoundTripService.class));
    /**
     * The container shows one view at a time; mainComposite is kept so that an error or a cancel
     * can put the form back with its entered values.
     */
    private HTMLSimpleContainer container;
    private HTMLComposite mainComposite;
    private HTMLComposite detailsComposite;
    private JSFileUpload fileUpload;
    private JSCheckBox overwriteCheckBox;
    private JSCheckBox commentsCheckBox;
    private JSCheckBox rememberBox;
    private JSWizardButton startButton;
    private JSWizardButton closeButton;

    @Override
    protected IHTMLJsWidget getContent() {
        // Builds the widget tree once; later calls return the same container, whichever view it is
        // showing.
        if (container == null) {
            // The cast expects a WordRTImportSaveData under the key; when nothing was stored,
            // savedData is null and the option boxes start unchecked.
            WordRTImportSaveData savedData = (WordRTImportSaveData) UICustomizationManager.getData(WORD_RT_IMPORT_CONFIG);
            mainComposite = new HTMLComposite();
            mainComposite.setLayout(new RowLayout(true, "5", null, null));

            HTMLComposite introComposite = createIntroComposite();
            mainComposite.addChild(introComposite, null);

            HTMLComposite fileComposite = createFileComposite();
            mainComposite.addChild(fileComposite, null);

            detailsComposite = createDetailsComposite(savedData);
            mainComposite.addChild(detailsComposite, null);

            IHTMLWidget rememberComposite = createRememberComposite();
            mainComposite.addChild(rememberComposite, null);

            container = new HTMLSimpleContainer();
            container.setContent(mainComposite);
            registerChild(container);
        }
        return container;
    }

    /**
     * Requires getContent to have run first, because container is null until then.
     */
    private void refreshContainer(IHTMLJsWidget widget) {
        container.setContent(widget);
    }

    private HTMLComposite createIntroComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.importIntro")), null);
        return composite;
    }

    private HTMLComposite createFileComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "5", null, null));
        composite.addChild(new HTMLTextWidget(Localization.getString("definition.file") + Localization.getString("definition.colon")),
                new GridLayout.Data(style().Label()));
        fileUpload = new JSFileUpload();
        composite.addChild(fileUpload, null);
        return composite;
    }

    private HTMLComposite createDetailsComposite(WordRTImportSaveData savedData) {
        HTMLComposite detailsComposite = new HTMLComposite();
        // Puts the two option rows in a titled field set; the returned composite is also kept in
        // the detailsComposite field.
        detailsComposite.setLayout(new RowLayout("5", null, "height: 100%", true));
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "5", null, null));
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.importOptionsOverwriteConflicts") + Localization.getString("definition.colon")),
                new GridLayout.Data(style().Label()));
        // With savedData null, both the overwrite and comments-only boxes start unchecked;
        // otherwise they take the saved booleans.
        overwriteCheckBox = new JSCheckBox("overwriteConflicts", savedData != null ? savedData.overrideConflicts : false, false);
        composite.addChild(overwriteCheckBox, null);
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.importOptionsImportCommentsOnly") + Localization.getString("definition.colon")),
                new GridLayout.Data(style().Label()));
        commentsCheckBox = new JSCheckBox("importOnlyComments", savedData != null ? savedData.importCommentsOnly : false, false);
        composite.addChild(commentsCheckBox, null);
        JFieldSet fieldSet = new JFieldSet(Localization.getString("dialog.roundtrip.importOptions"));
        fieldSet.setContent(composite);
        detailsComposite.addChild(fieldSet, null);
        return detailsComposite;
    }

    private IHTMLWidget createRememberComposite() {
        HTMLComposite rememberComposite = new HTMLComposite();
        rememberComposite.setLayout(new RowLayout("5", null, null, false));
        // The remember box always starts unchecked, even when saved options were restored above.
        rememberBox = new JSCheckBox("rememberConfiguration", false, false);
        rememberComposite.addChild(rememberBox, new RowLayout.Data(style().Label()));
        rememberComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.roundtrip.remember")), new RowLayout.Data(style().Label()));
        return rememberComposite;
    }

    private HTMLComposite createProgressComposite() {
        HTMLComposite progressComposite = new HTMLComposite();
        progressComposite.setLayout(new RowLayout(false, "20", null, null));
        IHTMLWidget progressIcon = new JIcon("/cydevia/ria/images/progress.gif", false);
        progressComposite.addChild(progressIcon, null);
        return progressComposite;
    }

    /**
     * Result view. Success with a statusMessage shows that message with the build-with-failures
     * icon; success without one shows the standard finished text with the approved icon; failure
     * shows the failed text with the rejected icon and ignores any statusMessage.
     */
    private IHTMLJsWidget createDoneComposite(final JSImportData.JSImportInfo jsimport) {
        HTMLBuilder html = new HTMLBuilder();
        html.appendTable("5", "5", null, null);
        html.appendElementStart("tr", null, null, null);

        String iconUrl;
        String message;
        if (jsimport.successful) {
            message = jsimport.statusMessage != null ? jsimport.statusMessage : Localization.getString("dialog.roundtrip.importFinished");
            iconUrl = jsimport.statusMessage != null ? "/cydevia/ria/images/enums/build_OK_WITH_FAILURES.png" : "/cydevia/ria/images/enums/req_status_approved.gif";
        } else {
            message = Localization.getString("dialog.roundtrip.importFailed");
            iconUrl = "/cydevia/ria/images/enums/req_status_rejected.gif";
        }

        html.appendElementStart("td", null, null, null);
        html.appendImage(iconUrl, null, "vertical-align:middle; margin-right:5px;", null);
        html.appendHTML(message);
        html.appendElementEnd("td");

        html.appendElementStart("td", null, null, null);
        // The log button opens the job log for jsimport.id in a new window. It is registered as a
        // child before it is rendered into the HTML string.
        JButton logButton = new JButton(Localization.getString("definition.showLog"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                JSUtil.openInNewWindow(JSJob.getJobLogUrl(jsimport.id));
            }
        }, false, null);
        registerChild(logButton);
        logButton.render(html);
        html.appendElementEnd("td");

        html.appendElementEnd("tr");
        html.appendElementEnd("table");
        return new HTMLSimpleContainer(html.toString());
    }

    /**
     * No separate save action exists for this page.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleStart();
            }
        };
    }

    protected void handleStart() {
        // Without a selected file the page only alerts; buttons and the form stay as they are.
        if (!fileUpload.isFilled()) {
            JSSharedUtil.alert(Localization.getString("dialog.import.importSelectFile"));
            return;
        }
        // Disabled so that no second start can begin while the upload runs; both upload outcomes
        // enable it again.
        startButton.setEnabled(false);
        // Options are saved only when remember is checked, and before the upload, so they persist
        // even if the upload, validation or import then fails.
        if (rememberBox.isChecked()) {
            WordRTImportSaveData saveData = new WordRTImportSaveData();
            saveData.overrideConflicts = overwriteCheckBox.isChecked();
            saveData.importCommentsOnly = commentsCheckBox.isChecked();
            UICustomizationManager.setData(WORD_RT_IMPORT_CONFIG, saveData);
        }
        fileUpload.upload(new JSFileUpload.ICallback() {
            @Override
            public boolean fileUploadFailed(Throwable caught) {
                // Re-enabling lets the user retry after a failed upload.
                startButton.setEnabled(true);
                return false;
            }

            @Override
            public void fileUploaded(final String serverPath) {
                // Re-enabled here, but startImport hides it right away through setButtons.
                startButton.setEnabled(true);
                startImport(serverPath);
            }
        });
    }

    protected void startImport(final String filePath) {
        // During validation and import only close is visible and cancel is hidden.
        refreshContainer(createProgressComposite());
        setButtons(false, true, false);
        service.validateImportFile(filePath, new RPCCallback<ValidationMessage>() {
            @Override
            public boolean handleError(Throwable caught) {
                boolean result = super.handleError(caught);
                refreshContainer(mainComposite);
                setButtons(true, false, true);
                return result;
            }

            @Override
            public void callback(ValidationMessage validationMessage) {
                // A null message means validation raised nothing. A message that cannot continue
                // is only alerted and stops the import; otherwise the user must confirm, and
                // declining also stops it.
                boolean cancel = false;
                if (validationMessage != null) {
                    if (!validationMessage.continueIfConfirmed()) {
                        JSSharedUtil.alert(validationMessage.getMessage());
                        cancel = true;
                    } else {
                        if (!JSSharedUtil.confirm(validationMessage.getMessage(), true)) {
                            cancel = true;
                        }
                    }
                }
                // Stopping returns to the form with its values kept; a new start uploads the file
                // again.
                if (cancel) {
                    refreshContainer(mainComposite);
                    setButtons(true, false, true);
                    return;
                }
                startImportAfterValidation(filePath);
            }
        });
    }

    protected void startImportAfterValidation(final String filePath) {
        // The scope is taken from the navigation context at the moment validation passes.
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        final IScope scope = context.getScope();

        // The options are read after validation; the form is hidden by then, so they match what
        // was set at start.
        final boolean overwriteConflicts = overwriteCheckBox.isChecked();
        final boolean importCommentsOnly = commentsCheckBox.isChecked();

        service.startImport(filePath, overwriteConflicts, importCommentsOnly, scope, new RPCCallback<JSImportData.JSImportInfo>() {

            @Override
            public void callback(JSImportData.JSImportInfo importInfo) {
                // the dialog may have been closed while the import was running
                if (!isRegisteredWithParents()) {
                    return;
                }
                // finished becomes true only on success; a failed import still shows the result
                // view but leaves the flag false.
                if (importInfo.successful) {
                    finished = true;
                }
                refreshContainer(createDoneComposite(importInfo));
            }
        });
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Binds RoundTripImportDialogPage.css to the CSS interface below, through GWT.create in
     * style().
     */
    protected static interface CssBundle extends ClientBundle {
        @Source("RoundTripImportDialogPage.css")
        CSS css();
    }

    public static interface CSS extends CssResource {
        /**
         * Style class used for the label cells in the file, options and remember rows.
         */
        String Label();
    }
}
