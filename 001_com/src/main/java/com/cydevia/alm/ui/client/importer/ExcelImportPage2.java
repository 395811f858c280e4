/*
 * Second page of the Excel import wizard: the left pane holds the import rules view and the right
 * pane holds a preview, with a toolbar of back, cancel, preview and import actions and a
 * save-configuration menu. The constructor builds the layout and then calls modelLoaded, which
 * binds the shared ExcelImportModel to a new view. Preview, import and saving a configuration each
 * first copy the view state into the model and validate it. Import starts a server job, polls it
 * on timers until it reports finished, and then navigates to the result and removes the uploaded
 * file. The importFinishedOk flag decides whether leaving the page asks the user before discarding
 * the import.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.ui.client.importer.ExcelImportService.Params;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.alm.ui.shared.importer.ExcelImportModel;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLClickableLink;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ExcelImportPage2  extends JSPageWidget {

    /**
     * Importer kind passed to the save-configuration dialog.
     */
    private static final String IMPORTER_ID = "excel";
    /**
     * Per-page proxy used for preview, starting the import and saving configurations.
     */
    private final ExcelImportServiceAsync service = CydeviaRPCRB.setTo(GWT.<ExcelImportServiceAsync> create(ExcelImportService.class));
    /**
     * Static proxy shared by all pages and used here only to poll the progress of a running
     * import.
     */
    private static final ImportExportDataServiceAsync importService = CydeviaRPCRB.setTo(GWT.<ImportExportDataServiceAsync> create(ImportExportDataService.class));

    /**
     * Server-side path of the uploaded workbook, sent with every service call and passed to
     * cleanup when the page is left or the import ends.
     */
    private final String filePath;
    private final String fileName;

    /**
     * Root widget; render delegates all output to it.
     */
    private HTMLComposite mainComposite;
    /**
     * Left pane; RPC-aware so the save-configuration call can show its progress over it.
     */
    private HTMLRPCAwareContainer rulesContainer;

    /**
     * Replaced on every modelLoaded; it first shows a hint and later the preview HTML, and it is
     * the widget the preview RPC reports progress on.
     */
    private HTMLRPCAwareContainer previewContainerChild;

    private Params params;
    private ExcelImportModel model;
    private HTMLSimpleContainer previewContainer;
    /**
     * Created in createTopRow; modelLoaded shows it only when the model reports ignored columns,
     * with the reasons as its tooltip.
     */
    private JIcon warning;
    /**
     * Created on the first import and reused by later imports on the same page.
     */
    private ProgressWindow importProgressWindow;

    /**
     * createTopRow must run before modelLoaded, because it creates warning and previewButton,
     * which modelLoaded uses.
     */
    public ExcelImportPage2(String filePath, String fileName, Params params, ExcelImportModel model) {
        super(null);
        this.filePath = filePath;
        this.fileName = fileName;
        mainComposite = new HTMLComposite();
        mainComposite.setLayout(new JSBorderLayout(null, null));
        registerChild(mainComposite);

        createTopRow();

        // middle
        rulesContainer = new HTMLRPCAwareContainer();
        rulesContainer.setStyles("background:#f5f5f5; padding-left: 5px;");
        previewContainer = new HTMLSimpleContainer();

        // The rules container goes on the first side of the split and the preview on the second.
        HTMLSplitPane splitPane = new HTMLSplitPane(rulesContainer, previewContainer, true, new HTMLSplitPane.Data(220, false, null, -1));
        mainComposite.addChild(splitPane, new BorderLayout.Data("middle"));

        modelLoaded(params, model);
    }

    /**
     * Builds the top band: a toolbar row with title, configuration menu, warning icon and action
     * buttons, followed by a separator row.
     */
    private void createTopRow() {
        HTMLComposite topComposite = new HTMLComposite();
        topComposite.setLayout(new JSBorderLayout(null, "background:#f5f5f5;"));
        mainComposite.addChild(topComposite, new BorderLayout.Data("top"));

        HTMLComposite toolbarComposite = new HTMLComposite();
        toolbarComposite.setLayout(new RowLayout("0", null, null, true));
        topComposite.addChild(toolbarComposite, new BorderLayout.Data("top", null, null));

        HTMLTextWidget titleWidget = new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.title",
                ExcelImportPage1.getLimitedFileName(fileName)));
        titleWidget.setStyle("color: black; font-size: 10pt; font-weight: bold;");
        toolbarComposite.addChild(titleWidget, new RowLayout.Data(null, "padding-left: 10px; vertical-align: middle;"));

        // The cog popup offers the Load and Save actions from createConfigureMenuActions.
        JSPopupButton configPopup = new JSPopupButton(null, "/cydevia/ria/images/control/cog.png", null,
                createConfigureMenuActions(), null, null);
        configPopup.setStyle("border: none; background:none; color:black; cursor:pointer;   height:20px; white-space:nowrap;");
        toolbarComposite.addChild(configPopup, new RowLayout.Data(null, "padding-top: 1px; padding-left: 5px; vertical-align: middle;"));
        warning = new JIcon("/cydevia/ria/images/excelimport/WarningConfiguration.gif", true);
        toolbarComposite.addChild(warning, new RowLayout.Data(null, "width:100%; padding-top: 1px; vertical-align: middle;"));

        // Empty filler that takes the remaining row width, so the button group comes after it.
        toolbarComposite.addChild(new HTMLTextWidget(""), new RowLayout.Data(null, "width:100%;"));

        HTMLComposite buttonsComposite = new HTMLComposite();
        RowLayout layout = new RowLayout("0", null, null, true);
        layout.setWidth("");
        buttonsComposite.setLayout(layout);
        toolbarComposite.addChild(buttonsComposite, null);
        createButtons(buttonsComposite);

        HTMLComposite fieldsComposite = new HTMLComposite();
        fieldsComposite.setLayout(new RowLayout(true, "2", null, null));
        topComposite.addChild(fieldsComposite, new BorderLayout.Data("middle"));

        HTMLSimpleContainer separator = new HTMLSimpleContainer();
        separator.setStyles("height:2px;background-image:url('/cydevia/ria/images/excelimport/separatorLineHorizontal.png');background-repeat:repeat-x;");
        fieldsComposite.addChild(separator, null);
    }

    /**
     * Builds the warning tooltip from the ignored columns in the configuration and in the
     * conditions; both lists must be non-null. Each list is joined with ", ", so ["A", "B"]
     * becomes "A, B" in the localized text, and the two parts are separated by a space. It then
     * stores params and model, puts the hint into a fresh preview container, and builds the rules
     * view.
     */
    protected void modelLoaded(Params params, ExcelImportModel model) {
        String warningText = "";
        List<String> ignoredColumsInConfiguration = model.getIgnoredColumsInConfiguration();
        if (!ignoredColumsInConfiguration.isEmpty()) {
            if (!warningText.isEmpty()) {
                warningText += " ";
            }
            String columnNames = JSSharedUtil.join(ignoredColumsInConfiguration, ", ");
            warningText += Localization.getString("dialog.excelImport.page2.ignoredColumnsInConfigurationWarning", columnNames);
        }
        List<String> ignoredColumsInConditions = model.getIgnoredColumsInConditions();
        if (!ignoredColumsInConditions.isEmpty()) {
            if (!warningText.isEmpty()) {
                warningText += " ";
            }
            String columnNames = JSSharedUtil.join(ignoredColumsInConditions, ", ");
            warningText += Localization.getString("dialog.excelImport.page2.ignoredColumnsInConditionWarning", columnNames);
        }
        // An empty text hides the icon, so it appears only when at least one list is non-empty.
        warning.setVisible(!warningText.isEmpty());
        warning.setTitle(warningText);

        this.params = params;
        this.model = model;
        // The tooltip and the progress label show the preview row limit taken from the model.
        previewButton.setTooltip(Localization.getString("dialog.excelImport.page2.button.preview.tooltip", model.getPreviewMaxCount() + ""));
        previewContainerChild = new HTMLRPCAwareContainer();
        previewContainerChild.setProgressContainerLabel(Localization.getString("dialog.excelImport.page2.previewProgressLabel", model
                .getPreviewMaxCount() + ""));
        previewContainerChild.setContent(ExcelImportPage1.createBearWidget(Localization.getString("dialog.excelImport.page2.hint"),
                "/cydevia/ria/images/excelimport/Bear2.png"));
        previewContainer.setContent(previewContainerChild);
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setStyles("background:#f5f5f5;");
        // The view is built for either document or item import according to params.asDocument, and
        // the model is connected to it before it is shown.
        view = new ExcelImportViewImpl(params.asDocument);
        model.connect(view);
        scrollPane.setContent(view);
        rulesContainer.setContent(scrollPane);
    }

    /**
     * Adds back, cancel, preview, import and help; the preview button is kept in a field so
     * modelLoaded can set its tooltip.
     */
    private void createButtons(HTMLComposite buttonsComposite) {
        // back
        buttonsComposite.addChild(new HTMLClickableLink("<< " + Localization.getString("dialog.excelImport.page2.button.back.label"),
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        doBack();
                    }
                }), new RowLayout.Data(null, "padding: 7px 2px 2px 2px;"));

        // cancel
        buttonsComposite.addChild(new HTMLClickableLink(Localization.getString("dialog.excelImport.button.cancel.label"),
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        doCancel();
                    }
                }), new RowLayout.Data(null, "padding: 7px 2px 2px 2px;"));

        // preview
        previewButton = new JButton(Localization.getString("dialog.excelImport.page2.button.preview.label"), null,
                null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doPreview();
            }
        }, false, null);
        buttonsComposite.addChild(previewButton, new RowLayout.Data(null, "padding: 5px 2px 5px 2px"));

        // import
        JButton importButton = new JButton(Localization.getString("dialog.excelImport.page2.button.import.label") + " >>",
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doImport();
            }
        }, false, null);
        buttonsComposite.addChild(importButton, new RowLayout.Data(null, "padding: 5px 2px 5px 2px"));

        // context help
        ContextHelpIcon contextHelp = new ContextHelpIcon("excel_import", "/cydevia/ria/images/control/help_link.png");
        buttonsComposite.addChild(contextHelp, new RowLayout.Data(null, "padding-top: 7px;"));
    }

    /**
     * Copies the current view state into the model first, so rule edits survive the return to page
     * one. It then resets the view, shows page one, and only afterwards hands it the same params
     * and model.
     */
    protected void doBack() {
        model.readStateFromView();
        view.reset();
        final ExcelImportPage1 page = new ExcelImportPage1(filePath, fileName, params.scope);
        Workbench.getInstance().setWorkingAreaContent(page);
        page.setModel(params, model);
    }

    /**
     * Navigates to the current URL hash again instead of going to another location.
     */
    protected void doCancel() {
        NavigationControler navigation = NavigationControler.getInstance();
        navigation.navigate(navigation.getUrlHash());
    }

    /**
     * Copies view state into the model and collects validation messages. If there are any, they
     * are joined with newlines and shown in one alert, and false is returned. For example, two
     * messages m1 and m2 show "m1\nm2". An empty list returns true.
     */
    private boolean readStateAndValidate() {
        model.readStateFromView();
        List<String> messages = new ArrayList<String>();
        model.validate(messages);
        if (messages.size() > 0) {
            String composedMessage = "";
            boolean first = true;
            for (String message : messages) {
                if (first) {
                    first = false;
                } else {
                    composedMessage += "\n";
                }
                composedMessage += message;
            }
            JSSharedUtil.alert(composedMessage);
            return false;
        }
        return true;
    }

    /**
     * Does nothing when validation fails. The RPC callback shows its progress on the preview
     * container, and the returned HTML replaces the hint in a new scroll pane.
     */
    protected void doPreview() {
        if (!readStateAndValidate()) {
            return;
        }
        service.preview(filePath, params, model, new RPCWidgetCallback<String>(null, previewContainerChild, false) {
            @Override
            public void callback(String result) {
                HTMLScrollPane scrollPane = new HTMLScrollPane();
                scrollPane.setHTMLContent(result);
                previewContainerChild.setContent(scrollPane);
            }
        });
    }

    /**
     * After validation, shows the progress window and asks the server to start the import. The
     * returned id then drives polling in watchRunningImport.
     */
    protected void doImport() {
        if (!readStateAndValidate()) {
            return;
        }

        if (importProgressWindow == null) {
            importProgressWindow = new ProgressWindow();
            registerChild(importProgressWindow);
        }
        importProgressWindow.startProgress();

        service.startImport(filePath, params, model, new RPCCallback<JSImportData.JSImportInfo>() {

            @Override
            public void callback(JSImportData.JSImportInfo importInfo) {
                // Polling starts with zero elapsed seconds.
                watchRunningImport(importInfo.id, 0);
            }

            @Override
            public boolean handleError(Throwable caught) {
                // The progress window is closed before the default error handling runs, so a
                // failed start does not leave it open.
                importProgressWindow.close();
                return super.handleError(caught);
            }
        });
    }

    /**
     * Polls the import state; seconds is the elapsed time used to choose the next delay. Polling
     * stops silently once the page is no longer registered with its parents, for example after
     * navigating away. The delay is 2 seconds while seconds is below 10 and 5 seconds after that,
     * so the polls fall at 0, 2, 4, 6, 8, 10, 15, 20 and so on. Each call schedules at most one
     * follow-up, and only when the import is not finished.
     */
    private void watchRunningImport(final String importId, final int seconds) {
        if (!isRegisteredWithParents()) {
            return;
        }

        importService.getImportInfo(importId, new RPCCallback<JSImportData.JSImportInfo>() {

            @Override
            public void callback(JSImportData.JSImportInfo importInfo) {
                if (importInfo.finished) {
                    handleImportFinished(importInfo);
                } else {
                    String progressInfo = importInfo.currentTaskName;
                    if (progressInfo != null && progressInfo.length() == 0) {
                        progressInfo = "";
                    }
                    // Shows the server's current task name while the job runs.
                    importProgressWindow.setProgressInfo(progressInfo);
                    //next call in 2/5 seconds
                    final int timeout = seconds < 10 ? 2 : 5;
                    JSContext.setJSTimeout(new IJSCallback() {

                        @Override
                        public void callBack() {
                            watchRunningImport(importId, seconds + timeout);
                        }
                    }, timeout * 1000);

                }
            }

            @Override
            public boolean handleError(Throwable caught) {
                // A failed poll closes the progress window and ends polling, because no new
                // timeout is scheduled.
                importProgressWindow.close();
                return super.handleError(caught);
            }
        });
    }
    /**
     * Set only after a successful import; until then areThereUnsavedChanges reports true.
     */
    private boolean importFinishedOk = false;
    private JButton previewButton;
    private ExcelImportViewImpl view;

    /**
     * On failure, asks whether to open the job log in a new window and stays on this page, so the
     * flag stays false. On success, shows the created count. Document imports then refresh the
     * navigation modules and go to the document's wiki URL. Item imports go to a tracker table
     * filtered by the created query.
     */
    private void handleImportFinished(JSImportData.JSImportInfo importInfo) {
        importProgressWindow.close();
        if (!importInfo.successful) {
            boolean showLog = JSSharedUtil.confirm(Localization.getString("dialog.excelImport.message.importFailed"), true);
            if (showLog) {
                JSUtil.openInNewWindow(JSJob.getJobLogUrl(importInfo.id),null);
            }
            return;
        }
        String urlHash;
        final int createdCount = importInfo.importResult.getCreatedCount();
        // Uses the server's status message when present, otherwise a localized success text.
        String paramMsg = (importInfo.statusMessage != null) ? importInfo.statusMessage : Localization.getString("dialog.excelImport.message.importSucceeded");
        if (params.asDocument) {
            JSSharedUtil.alert(Localization.getString("dialog.excelImport.message.importFinishedDocument", paramMsg, String.valueOf(createdCount)));
            Navigator.getInstance().refreshModules();
            urlHash = PortalService.getPortal().createProjectWikiUrlHash(params.scope.getProjectId(), params.documentSpace,
                    params.documentName, null, null);
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.excelImport.message.importFinished", paramMsg, String.valueOf(createdCount)));
            final String query = importInfo.importResult.getCreatedQuery();
            // With no created query the table is sorted by "~created", otherwise by "id".
            String sorting = JSSharedUtil.isEmptyString(query) ? "~created" : "id";
            urlHash = PortalService.getPortal().createTrackerTableUrlHash(params.scope, null, query, null, sorting);
        }

        // Set before navigating, so areThereUnsavedChanges already reports false while the
        // navigation runs.
        importFinishedOk = true;
        NavigationControler.getInstance().navigate(urlHash);
        ExcelImportPage1.cleanup(service, filePath);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        mainComposite.render(builder);
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return (!importFinishedOk);
    }

    /**
     * Asks for confirmation only when the import has not finished and the workbench has not
     * disabled the discard dialog. Otherwise discard stays true. Whenever the page may be left,
     * the uploaded file is cleaned up through ExcelImportPage1.cleanup.
     */
    @Override
    public boolean checkDiscardChanges() {
        boolean discard = true;
        if (areThereUnsavedChanges() &&
                !Workbench.getInstance().getInitData().disableDiscardChangesDialog) {
            discard = JSSharedUtil.confirm(Localization.getString("dialog.excelImport.message.discardImport"), true);
        }
        if (discard) {
            ExcelImportPage1.cleanup(service, filePath);
        }
        return discard;
    }

    /**
     * Load only opens an information window with a hint text; Save opens the save-configuration
     * dialog.
     */
    private List<IContextMenuItem> createConfigureMenuActions() {
        List<IContextMenuItem> actionList = new ArrayList<IContextMenuItem>();
        ContextMenuItem loadAction = new ContextMenuItem(Localization.getString("dialog.import.load"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                openHint(ExcelImportPage2.this, Localization.getString("dialog.excelImport.page2.loadConfigurationHint"));
            }
        });
        actionList.add(loadAction);
        ContextMenuItem saveAction = new ContextMenuItem(Localization.getString("dialog.import.save"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showSaveConfigurationDialog();
            }
        });
        actionList.add(saveAction);
        return actionList;
    }

    /**
     * Shows the HTML hint in a 400 by 200 info window that is registered as a child of the given
     * parent before it is shown.
     */
    private static void openHint(IHTMLJsContainerWidget parent, String hint) {
        InfoWindow window = new InfoWindow();
        window.setWidth(400);
        window.setHeight(200);
        HTMLContainer cont = new HTMLContainer();
        cont.setCssClass(CssFonts.css().basic());
        cont.setHTMLContent(hint);
        window.setInfoContent(cont);
        parent.registerChild(window);
        window.show();
    }

    /**
     * Validation runs first, so only a model that passes validation can be saved.
     */
    protected void showSaveConfigurationDialog() {
        if (!readStateAndValidate()) {
            return;
        }

        SaveConfigurationDialogPage page = new SaveConfigurationDialogPage(IMPORTER_ID, Localization.getString("dialog.import.excelSaveConfigurationTitle"),
                "/cydevia/ria/images/documents/type_big_excel.gif",
                Localization.getString("dialog.import.excelSaveConfigurationHint")) {

            @Override
            protected void doSaveConfiguration(String configName, boolean projectCfg, boolean overwrite) {
                // Sends the page's current params and model with the chosen name and flags.
                // Progress shows over the rules pane, and a successful save needs no further
                // action.
                service.saveConfiguration(configName, projectCfg, overwrite, params, model, new RPCWidgetCallback<Void>(null, rulesContainer, false) {

                    @Override
                    public void callback(Void data) {
                        // nothing to do
                    }
                });
            }
        };
        Dialog<SaveConfigurationDialogPage> dialog = new Dialog<SaveConfigurationDialogPage>(
                page,
                Localization.getString("dialog.import.excelSaveConfigurationTitle"), true);
        registerChild(dialog);
        dialog.setWidth(410);
        dialog.setHeight(360);
        dialog.show();
    }
}
