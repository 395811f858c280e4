/*
 * Builds the portal page that lists baselines and comparison reports, lets the user create, edit
 * and remove baselines, schedule comparisons, and view or print a report. The constructor builds
 * the whole widget tree once: a toolbar above a split pane whose first part is the baselines table
 * and whose hidden second part is the reports table with its own toolbar. setParameters stores the
 * portal context and calls showPage, which starts an async loadData call; showPage2 then rebuilds
 * both tree models, the footers, the button states and the job status area. Every action that
 * changes server data goes through the async service with the stored context and reloads with
 * showPage when its callback fires. Create and edit share one dialog field; viewing a report opens
 * a popup on the top-level window with a print frame.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.BaselinesData;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.alm.tracker.web.js.internal.forms.AutomatedTestsImportPage;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.BaselinesDataService;
import com.cydevia.alm.ui.client.tracker.BaselinesDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.java2js.js.client.widgets.JSPanel;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.wizards.newbaseline.NewBaselineWizard;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.wizard.IWizard;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Only the tree models' children, footers, button states and status HTML change on each load; the
 * widgets built in the constructor are reused for the life of the page.
 */
public class BaselinesPage extends JSPageWidget {

    /**
     * Class names come from BaselinesPage.css through the bundle below; ReportStatus styles the
     * report toolbar's status area and Frame styles the print frame in the report popup.
     */
    public static interface CSS extends CssResource {
        String ReportStatus();

        String ScrollPane();

        String Frame();
    }

    @SuppressWarnings("unused")
    protected static interface CssBundle extends ClientBundle {
        @Source("BaselinesPage.css")
        CSS css();
    }

    /**
     * Static, so every page instance shares one bundle and the stylesheet is injected once.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle lazily on first call and injects its stylesheet before any class name is
     * handed out, so the names returned always have their rules present in the document.
     */
    public static final CSS css() {
        if (BaselinesPage.CSSB == null) {
            BaselinesPage.CSSB = GWT.create(CssBundle.class);
            BaselinesPage.CSSB.css()
                    .ensureInjected();
        }
        return BaselinesPage.CSSB.css();
    }

    /**
     * Set only by setParameters; every service call and the monitor link in the "comparison
     * started" dialog read it.
     */
    private PortalSiteContext context;

    private JSToolbar toolbar;

    private ToolbarButton createButton;

    private HTMLComposite mainComposite;

    /**
     * The one create/update wizard dialog; opening another first unregisters the previous one from
     * the page.
     */
    private Dialog pWindow;

    private JSTableColumnsModel<JSBaseline> baselinesTableColumnModel;

    /**
     * Its root's children are replaced wholesale on each load, with the synthetic head/current row
     * always first.
     */
    private JTreeModel<JSBaseline> baselinesTableModel;

    private JSTreeTable<JSBaseline> baselinesTable;

    private HTMLSplitPane contentComposite;

    private JSTableColumnsModel<JSComparisonReport> reportsTableColumnModel;

    private JTreeModel<JSComparisonReport> reportsTableModel;

    private JSTreeTable<JSComparisonReport> reportsTable;

    private HTMLComposite compositeReport;

    private JSToolbar reportToolbar;

    private ToolbarButton compareButton;

    private HTMLContainer reportToolbarStatusArea;

    private JSPanel baselineTablePanel;

    private JSPanel reportsPanel;

    /**
     * Async RPC proxy used for loading, removing baselines and reports, fetching a report and
     * scheduling a comparison; each call answers through an RPCCallback.
     */
    private final BaselinesDataServiceAsync service = (BaselinesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(BaselinesDataService.class));

    /**
     * Its toggle state tracks whether the reports part of the split pane is shown.
     */
    private ToolbarButton showReportsButton;

    /**
     * The build order matters: createReportComposite reads reportToolbar and reportsTable, and the
     * panels must exist before the split pane that holds them.
     */
    public BaselinesPage(final JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        this.createToolbar();

        createBaselinesTable();

        createReportsTable();

        createReportToolbar();
        baselineTablePanel = new JSPanel(null, baselinesTable, true, false, null);

        // Must follow createReportsTable and createReportToolbar, whose fields it adds to the
        // composite.
        createReportComposite();
        reportsPanel = new JSPanel(null, compositeReport, true, false, null);

        // The baselines panel is the first part of the split pane and the reports panel the
        // second.
        contentComposite = new HTMLSplitPane(baselineTablePanel, reportsPanel, true, new HTMLSplitPane.Data(50, true, null, -1));
        // The reports part starts hidden; only showReportsButton brings it back.
        contentComposite.updateSecondPartVisibility(false);

        mainComposite = new HTMLComposite();
        mainComposite.setLayout(new JSBorderLayout(null, null));

        // The toolbar takes the top region and the split pane fills the middle.
        mainComposite.addChild(toolbar, new BorderLayout.Data("top"));
        mainComposite.addChild(contentComposite, new BorderLayout.Data("middle", null, null));

        // render delegates straight to this composite, so it must be a registered child of the
        // page.
        this.registerChild(mainComposite);

    }

    /**
     * Stacks the report toolbar above the reports table; both fields must already be built.
     */
    private void createReportComposite() {
        compositeReport = new HTMLComposite();
        compositeReport.setLayout(new JSBorderLayout(null, null));
        compositeReport.addChild(reportToolbar, new BorderLayout.Data("top"));
        compositeReport.addChild(reportsTable, new BorderLayout.Data("middle", null, null));
    }

    /**
     * The refresh button here reloads both tables through showPage, the same as the main toolbar's
     * refresh; the status area beside it is filled by updateReportStatusArea.
     */
    private void createReportToolbar() {
        reportToolbar = new JSToolbar();
        reportToolbar.addWidget(new ToolbarButton(null,
                "/cydevia/ria/images/actions/refreshBtn.png",
                Localization.getString("definition.refresh"),
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        showPage();
                    }
                }, false));

        reportToolbarStatusArea = new HTMLContainer();
        reportToolbarStatusArea.setCssClass(css().ReportStatus());
        reportToolbar.addControl(reportToolbarStatusArea);
    }

    /**
     * While a scheduled comparison job runs, shows a spinner followed by the localized "running"
     * text and the job's current status string. When no job runs the builder stays empty, so
     * setting its output clears any previous status.
     */
    private void updateReportStatusArea(final BaselinesData data) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        if (data.isJobRunning()) {
            builder.appendImage("/cydevia/ria/images/loading16.gif", null, "vertical-align:middle", null);
            builder.appendText(Localization.getString("form.baseline.runningScheduledComparisonStatus") + " " + data.getCurrentJobStatus());
        }
        reportToolbarStatusArea.setHTMLContent(builder.toString());
    }

    /**
     * Defines five columns, name, revision, author, description and actions, with widths 300, 100,
     * 250, 300 and 100.
     */
    private void createBaselinesTable() {
        baselinesTableColumnModel = new JSTableColumnsModel<JSBaseline>();

        baselinesTableColumnModel.columns()
                .add(new JSTableColumnModel<JSBaseline>(baselinesTableColumnModel, true, false, false, 300, false, "left") {

                    @Override
                    public String getId() {
                        return "name";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.name"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSBaseline data, final IHTMLJsContainerWidget container) {
                        // Rows without an author show the name as plain text; the rest link to the
                        // URL hash that switches the portal to that baseline's revision.
                        if (data.getAuthor() == null) {
                            builder.appendText(data.getName());
                        } else {
                            builder.appendHyperlinkStart(getSwitchBaselineUrlHash(data), null, null, "color:#369;text-decoration:underline;");
                            builder.appendText(data.getName());
                            builder.appendElementEnd("a");
                        }
                    }
                });

        baselinesTableColumnModel.columns()
                .add(new JSTableColumnModel<JSBaseline>(baselinesTableColumnModel, true, false, false, 100, false, "left") {

                    @Override
                    public String getId() {
                        return "revision";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.revision"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSBaseline data, final IHTMLJsContainerWidget container) {

                        builder.appendText(data.getBaseRevisionLabel());
                    }
                });

        baselinesTableColumnModel.columns()
                .add(new JSTableColumnModel<JSBaseline>(baselinesTableColumnModel, true, false, false, 250, false, "left") {

                    @Override
                    public String getId() {
                        return "author";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.author"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSBaseline data, final IHTMLJsContainerWidget container) {

                        // A null author leaves the cell empty rather than rendering anything.
                        if (data.getAuthor() != null) {
                            data.getAuthor()
                                    .render(builder, false, true);
                        }
                    }
                });

        baselinesTableColumnModel.columns()
                .add(new JSTableColumnModel<JSBaseline>(baselinesTableColumnModel, true, false, false, 300, false, "left") {

                    @Override
                    public String getId() {
                        return "description";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.description"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSBaseline data, final IHTMLJsContainerWidget container) {

                        if (data.getDescription() != null) {
                            builder.appendText(data.getDescription());
                        }
                    }
                });

        baselinesTableColumnModel.columns()
                .add(new JSTableColumnModel<JSBaseline>(baselinesTableColumnModel, true, false, false, 100, false, "left") {

                    @Override
                    public String getId() {
                        return "actions";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.actions"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSBaseline data, final IHTMLJsContainerWidget container) {
                        // The row whose base revision is "current" gets no action icons; every
                        // other row gets a remove and an edit icon in a one-row table.
                        if (!"current".equals(data.getBaseRevision())) {
                            builder.appendTable("0", "3", null, null);
                            builder.appendHTML("<tr><td>");

                            JIconAction removeIcon = new JIconAction("/cydevia/ria/images/control/minus.gif",
                                    new IJSEventHandler() {
                                        @Override
                                        public void handleEvent(final Event event, final Node target) {
                                            removeBaseline(data.getBaseRevision());
                                        }
                                    },
                                    null,
                                    Localization.getString("definition.remove"), true);
                            // Icons are created and registered anew each time the cell renders, so
                            // each re-render adds fresh children to the page.
                            BaselinesPage.this.registerChild(removeIcon);
                            // The icon is still rendered when disabled; only the canRemove flag of
                            // that baseline decides whether it reacts.
                            removeIcon.setDisabled(!data.canRemove());
                            removeIcon.render(builder);

                            builder.appendHTML("</td><td>");
                            JIconAction editIcon = new JIconAction("/cydevia/ria/images/control/edit.gif",
                                    new IJSEventHandler() {
                                        @Override
                                        public void handleEvent(final Event event, final Node target) {
                                            handleUpdate(data);
                                        }
                                    },
                                    null,
                                    Localization.getString("definition.edit"), true);
                            BaselinesPage.this.registerChild(editIcon);
                            // Edit is likewise governed by the baseline's own canModify flag.
                            editIcon.setDisabled(!data.canModify());
                            editIcon.render(builder);

                            builder.appendHTML("</td></tr></table>");
                        }
                    }
                });

        // Multiselection is needed because handleCompare takes up to two selected rows as its
        // revision pair.
        baselinesTableModel = new JTreeModel<JSBaseline>(new JTreeModelNode<JSBaseline>(null, null, null, true, null, false, null, null));
        baselinesTableModel.setMultiselectable(true);
        baselinesTable = new JSTreeTable<JSBaseline>(baselinesTableModel, null, baselinesTableColumnModel, false, true);
        baselinesTable.setAutoresize(true);
        baselinesTable.setHeight(200);
    }

    /**
     * The hash is built from the page currently shown by the navigation controller, not from the
     * stored context. The result takes the form "/cydevia/#" followed by the portal's hash.
     */
    protected String getSwitchBaselineUrlHash(final JSBaseline data) {
        IPage currentPage = NavigationControler.getInstance()
                .getCurrentPage();

        PortalSiteContext context = currentPage.getPortalSite()
                .getContext();

        String urlHash = PortalService.getPortal()
                .createUrlHashForBaseline(context, currentPage, data.getBaseRevision());
        return "/cydevia/#" + urlHash;
    }

    /**
     * Reopens the baseline wizard prefilled with the given baseline under the "update" title. Any
     * earlier dialog is unregistered first so only one wizard dialog stays attached to the page.
     */
    protected void handleUpdate(final JSBaseline data) {
        if (pWindow != null) {
            unRegisterChild(pWindow);
        }
        NewBaselineWizard newBaselineWizard = new NewBaselineWizard(data);
        newBaselineWizard.setWindowTitle(Localization.getString("form.baseline.updateBaseline"));
        WizardContainer wizard = new WizardContainer(newBaselineWizard, null);

        // The listener reads pWindow when the wizard finishes, which is after the assignment
        // below, so it closes this dialog and then reloads both tables.
        newBaselineWizard.addListener(new IWizard.Listener() {

            @Override
            public void finnished() {
                pWindow.close();
                showPage();
            }
        });

        pWindow = new Dialog(wizard, Localization.getString("form.baseline.updateBaseline"), false);
        registerChild(pWindow);
        pWindow.setWidth(560);
        // 300 high, where the create dialog in handleCreate is 330.
        pWindow.setHeight(300);
        pWindow.show();
    }

    /**
     * Asks for confirmation first; cancelling sends nothing. The callback gets an error message,
     * or null on success, and reloads the page in both cases.
     */
    protected void removeBaseline(final String baseRevision) {
        if (JSSharedUtil.confirm(Localization.getString("form.baseline.removeBaseline"), true)) {
            service.removeBaseline(context, baseRevision, new RPCCallback<String>() {

                @Override
                public void callback(final String error) {
                    if (error != null) {
                        JSSharedUtil.alert(error);
                    }
                    showPage();
                }
            });
        }
    }

    /**
     * Defines five columns: creation date, author, the comparison's start endpoint, its end
     * endpoint and actions.
     */
    private void createReportsTable() {
        reportsTableColumnModel = new JSTableColumnsModel<JSComparisonReport>();

        reportsTableColumnModel.columns()
                .add(new JSTableColumnModel<JSComparisonReport>(reportsTableColumnModel, true, true, true, 120, false, "left") {

                    @Override
                    public String getId() {
                        return "created";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.created"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSComparisonReport data, final IHTMLJsContainerWidget container) {
                        // A report with no date leaves the cell empty.
                        if (data.getReportDate() != null) {
                            builder.appendText(JSSharedUtil.formatDateAndTime(data.getReportDate()));
                        }
                    }
                });

        reportsTableColumnModel.columns()
                .add(new JSTableColumnModel<JSComparisonReport>(reportsTableColumnModel, true, true, true, 170, false, "left") {

                    @Override
                    public String getId() {
                        return "author";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.author"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSComparisonReport data, final IHTMLJsContainerWidget container) {

                        if (data.getAuthor() != null) {
                            data.getAuthor()
                                    .render(builder, false, true);
                        }
                    }
                });

        reportsTableColumnModel.columns()
                .add(new JSTableColumnModel<JSComparisonReport>(reportsTableColumnModel, true, true, true, 250, false, "left") {

                    @Override
                    public String getId() {
                        // The two endpoint columns share a header text, so their ids are what tell
                        // them apart.
                        return "Baseline/Revision";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("form.baseline.baselineRevision"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSComparisonReport data, final IHTMLJsContainerWidget container) {
                        // true selects the report's revision1 side, which is the start of the
                        // range.
                        renderBaselineRevisionCell(builder, data, true);
                    }
                });

        reportsTableColumnModel.columns()
                .add(new JSTableColumnModel<JSComparisonReport>(reportsTableColumnModel, true, true, true, 250, false, "left") {

                    @Override
                    public String getId() {
                        return "Baseline/Revision2";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("form.baseline.baselineRevision"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSComparisonReport data, final IHTMLJsContainerWidget container) {
                        // false selects the revision2 side, the end of the range.
                        renderBaselineRevisionCell(builder, data, false);

                    }
                });

        reportsTableColumnModel.columns()
                .add(new JSTableColumnModel<JSComparisonReport>(reportsTableColumnModel, true, true, true, 100, false, "left") {

                    @Override
                    public String getId() {
                        return "actions";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.actions"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSComparisonReport data, final IHTMLJsContainerWidget container) {
                        // Remove is enabled per the report's canRemove flag; the view icon is
                        // always enabled.
                        builder.appendTable("0", "3", null, null);
                        builder.appendHTML("<tr><td>");
                        JIconAction removeIcon = new JIconAction("/cydevia/ria/images/control/minus.gif",
                                new IJSEventHandler() {
                                    @Override
                                    public void handleEvent(final Event event, final Node target) {
                                        removeReport(data.getReportId());
                                    }
                                },
                                null, Localization.getString("definition.remove"), true);
                        BaselinesPage.this.registerChild(removeIcon);
                        removeIcon.setDisabled(!data.canRemove());
                        removeIcon.render(builder);

                        builder.appendHTML("</td><td>");
                        JIconAction editIcon = new JIconAction("/cydevia/ria/images/actions/switch_baseline.gif",
                                new IJSEventHandler() {
                                    @Override
                                    public void handleEvent(final Event event, final Node target) {
                                        // Viewing goes through an extra RPC because the row only
                                        // holds what the table needs plus the report id.
                                        handleViewReport(data.getReportId());
                                    }
                                },
                                null,
                                Localization.getString("form.baseline.showReport"), true);
                        BaselinesPage.this.registerChild(editIcon);
                        editIcon.render(builder);

                        builder.appendHTML("</td></tr></table>");
                    }
                });

        reportsTableModel = new JTreeModel<JSComparisonReport>(new JTreeModelNode<JSComparisonReport>(null, null, null, true, null, false, null, null));
        // Reports are read-only rows: no selection and no hover highlight.
        reportsTable = new JSTreeTable<JSComparisonReport>(reportsTableModel, null, reportsTableColumnModel, false, true);
        reportsTable.setHeight(200);
        reportsTable.setAutoresize(true);
        reportsTable.setSelectionAllowed(false);
        reportsTable.setHighlightAllowed(false);

    }

    /**
     * Fetches the full report by id and opens it in a popup; a null answer opens nothing.
     */
    protected void handleViewReport(final String reportId) {
        service.getReportData(context, reportId, new RPCCallback<JSComparisonReport>() {

            @Override
            public void callback(final JSComparisonReport data) {
                if (data != null) {
                    showReport(data);
                }
            }
        });

    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/baselines.png";
    }

    /**
     * Opens a 1000×600 popup with a toolbar (print button and print frame) above a scroll pane.
     * The scroll pane holds a row layout: a header line naming both endpoints with dates, then one
     * section each for timepoints, categories, work items and plans.
     */
    protected void showReport(final JSComparisonReport report) {
        JSPopupWindow window = new JSPopupWindow(Localization.getString("form.baseline.baselinesComparisonReport") + " ");
        window.addListener(new JSPopupWindow.Listener() {

            @Override
            public void windowClosed(final JSPopupWindow window) {
                // Removes the popup from the top-level window once closed, matching its
                // registration below.
                JWindow.getTopLevelWindow()
                        .unRegisterChild(window);

            }
        });

        HTMLScrollPane cont = new HTMLScrollPane();
        HTMLComposite c = new HTMLComposite();
        c.setLayout(new JSBorderLayout(null, "table-layout:fixed"));

        // The frame sits in the toolbar and exists only as the target document that
        // handlePrintReport writes into.
        final JFrame frame = new JFrame("print_frame", "", css().Frame());
        JSToolbar reportToolBar = new JSToolbar();
        reportToolBar.setCssClass(JSToolbar.css().CssNoBackground());
        c.addChild(reportToolBar, new BorderLayout.Data("top"));
        c.addChild(cont, new BorderLayout.Data("middle"));

        HTMLComposite reportDataComposite = new HTMLComposite();
        reportDataComposite.setLayout(new RowLayout(true, "10", null, null));
        HTMLContainer reportInfo = new HTMLContainer();
        IHTMLJsBuilder reportInfoB = new HTMLBuilder();
        reportInfoB.appendElementStart("div", CssFonts.css().basic(), null, null);
        // Produces text such as "Baseline: B1 , Date: …" to "Revision: 42", using getReportInfo
        // with dates kept for both sides.
        reportInfoB.appendHTML("\"" + getReportInfo(report, true, false) + "\" " + Localization.getString("form.baseline.to") + " \"" +
                getReportInfo(report, false, false) + "\"");
        reportInfoB.appendElementEnd("div");

        reportInfo.setHTMLContent(reportInfoB.toString());
        reportDataComposite.addChild(reportInfo, new RowLayout.Data());

        // Sections appear in this order; each wraps the report's own comparison HTML for that
        // area.
        addSection(report, Localization.getString("form.baseline.timepoints"), report.getTimepointsCompareHTML(), reportDataComposite);
        addSection(report, Localization.getString("form.baseline.categories"), report.getCategoriesCompareHTML(), reportDataComposite);
        addSection(report, Localization.getString("definition.workItems"), report.getWorkitemsCompareHTML(), reportDataComposite);
        addSection(report, Localization.getString("definition.plans"), report.getPlansCompareHTML(), reportDataComposite);

        reportToolBar.addControl(new ToolbarButton(Localization.getString("form.baseline.print"),
                "/cydevia/ria/images/control/print.gif", null,
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        // The print button copies the scroll pane's current HTML, so it prints
                        // exactly what the popup shows.
                        handlePrintReport(cont, frame);
                    }
                }, false));
        reportToolBar.addControl(frame);
        cont.setContent(reportDataComposite);
        window.setContent(c);
        window.setHeight(600);
        window.setWidth(1000);
        // Registered on the top-level window rather than this page, which is where the close
        // listener unregisters it.
        JWindow.getTopLevelWindow()
                .registerChild(window);
        window.show();
    }

    /**
     * Wraps one comparison block in a header table and adds it as a full-size preview panel row
     * titled with the given section name.
     */
    private void addSection(@NotNull final JSComparisonReport report, @NotNull final String title, @NotNull final String htmlContent, @NotNull final HTMLComposite reportDataComposite) {
        JSPreviewPanel timePointsPanel = new JSPreviewPanel(title, true);
        timePointsPanel.setFullSize(true);
        HTMLSimpleContainer tpC = new HTMLSimpleContainer();
        tpC.setHTMLContent(getTable(htmlContent, report));
        timePointsPanel.setContent(tpC);
        reportDataComposite.addChild(timePointsPanel, new RowLayout.Data());
    }

    /**
     * Writes a header row of "Field" plus both endpoints (names only, dates omitted) and then
     * appends the supplied html unchanged before closing the table, so that html supplies the body
     * rows itself.
     */
    private String getTable(final String html, final JSComparisonReport report) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendTable("0", "0", null, "width:100%");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.field"));
        builder.appendHTML("</th>");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendHTML(getReportInfo(report, true, true));
        builder.appendHTML("</th>");

        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendHTML(getReportInfo(report, false, true));
        builder.appendHTML("</th>");

        builder.appendHTML(html);
        builder.appendHTML("</table>");

        return builder.toString();
    }

    /**
     * Replaces the frame's document with a full page holding the given HTML; the script at the end
     * of that page starts printing.
     */
    protected void handlePrintReport(final HTMLContainer content, final JFrame frame) {
        JFrame.writeToDocument(frame.getContentDocument(), getDefaultHtml(content.getHTML()));
    }

    /**
     * The two stylesheet links give the printed copy the same styling as the page. Internet
     * Explorer is sent document.execCommand('print'); other browsers call window.print().
     */
    private String getDefaultHtml(final String inputHtml) {
        String frameHtml = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" + "<html>"
                + "<head>" + "<link href=\"/cydevia/ria/javascript/j2js.css\" type=\"text/css\" rel=\"stylesheet\"></link>"
                + "<link href=\"/cydevia/ria/css/pol_default.css\" type=\"text/css\" rel=\"stylesheet\"></link>" + "</head>" + "<body>" + inputHtml
                + "<script>" + (CydeviaGWTUtil.isIE() ? "document.execCommand('print', false, null);" : "window.print();") + "</script>" + "</body>"
                + "</html>";

        return frameHtml;
    }

    /**
     * Asks for confirmation; the callback ignores the returned string and always reloads.
     */
    protected void removeReport(final String reportId) {
        if (JSSharedUtil.confirm(Localization.getString("form.baseline.removeReport"), true)) {
            service.removeReport(context, reportId, new RPCCallback<String>() {

                @Override
                public void callback(final String data) {
                    showPage();
                }
            });

        }

    }

    /**
     * Cell renderer for the two endpoint columns; it keeps the date, unlike the table header built
     * in getTable.
     */
    protected void renderBaselineRevisionCell(final IHTMLJsBuilder builder, final JSComparisonReport data, final boolean start) {
        String output = getReportInfo(data, start, false);

        builder.appendHTML(output);
    }

    /**
     * start picks the revision1 fields, otherwise revision2. A side with a baseline shows its name
     * in bold, else the raw revision; both go through htmlEscape, and String.valueOf turns a null
     * into "null". Example: no baseline, revision "42", a date and omnitDate false give "Revision:
     * <bold>42</bold> , Date: <formatted date>"; with omnitDate true the date part is dropped.
     */
    private String getReportInfo(final JSComparisonReport data, final boolean start, final boolean omnitDate) {
        String output = "";

        JSBaseline baseline = start ? data.getRevision1Baseline() : data.getRevision2Baseline();
        String revision = start ? data.getRevision1() : data.getRevision2();
        Date date = start ? data.getRevision1Date() : data.getRevision2Date();

        if (baseline != null) {
            output = output + Localization.getString("form.baseline.baseline") + ": <span style='font-weight:bold'>" + SafeHtmlUtils.htmlEscape(String.valueOf(baseline.getName())) + "</span>";
        } else {
            output = output + Localization.getString("definition.revision") + ": <span style='font-weight:bold'>" + SafeHtmlUtils.htmlEscape(String.valueOf(revision)) + "</span>";
        }
        if (date != null && !omnitDate) {
            output = output + " , " + Localization.getString("definition.date") + ": " + JSSharedUtil.formatDateAndTime(date);
        }
        return output;
    }

    /**
     * Builds the main toolbar: create, compare, show-reports toggle and refresh.
     */
    private void createToolbar() {
        toolbar = new JSToolbar();

        createButton = new ToolbarButton(Localization.getString("definition.create"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(final Event event, final Node target) {
                handleCreate();
            }
        }, false);

        toolbar.addControl(createButton);

        compareButton = new ToolbarButton(Localization.getString("definition.compare"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(final Event event, final Node target) {
                handleCompare();
            }
        }, false);

        toolbar.addControl(compareButton);

        showReportsButton = new ToolbarButton(Localization.getString("form.baseline.showComparisonReports"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(final Event event, final Node target) {
                // Both calls read the state before it flips, so the reports part is shown when the
                // button goes from untoggled to toggled and hidden on the way back.
                contentComposite.updateSecondPartVisibility(!showReportsButton.isToggle());
                showReportsButton.setToggle(!showReportsButton.isToggle());
            }
        }, false);

        toolbar.addControl(showReportsButton);

        toolbar.addWidget(new ToolbarButton(null,
                "/cydevia/ria/images/actions/refreshBtn.png",
                Localization.getString("definition.refresh"),
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        showPage();
                    }
                }, false));

    }

    /**
     * Picks two revisions from the selection count: more than two alerts and stops; one pairs the
     * selected baseline with a prompted revision; two uses both selected rows; none prompts for
     * both. Prompted values that are cancelled (null) or fail the pattern end the method silently.
     */
    protected void handleCompare() {

        // String.matches needs the whole input to match, so "12" and "current" pass while "12a",
        // "-3" and "" fail.
        String validRev = "([0-9]+)|current";

        String rev1 = null;
        String rev2 = null;
        Set<JTreeModelNode<JSBaseline>> selectedNodes = baselinesTableModel.getSelectedNodes();
        if (selectedNodes.size() > 2) {
            JSSharedUtil.alert(Localization.getString("form.baseline.tooManyBaselinesSelected"));
            return;
        } else if (selectedNodes.size() == 1) {
            rev1 = selectedNodes.iterator()
                    .next()
                    .getData()
                    .getBaseRevision();
            rev2 = Window.prompt(Localization.getString("form.baseline.enterRevisionToCompareBaseline"), "");
            if (rev2 == null || !rev2.matches(validRev)) {
                return;
            }
        } else if (selectedNodes.size() != 0) {
            // Set iteration order decides which selected row becomes rev1; the ordering step below
            // makes that choice irrelevant.
            for (JTreeModelNode<JSBaseline> element : selectedNodes) {
                if (rev1 == null) {
                    rev1 = element.getData()
                            .getBaseRevision();
                } else {
                    rev2 = element.getData()
                            .getBaseRevision();
                }
            }
        } else {
            rev1 = Window.prompt(Localization.getString("form.baseline.enter1RevisionToCompare"), "");
            rev2 = Window.prompt(Localization.getString("form.baseline.enter2RevisionToCompare"), "");
            if (rev1 == null || rev2 == null || !rev1.matches(validRev) || !rev2.matches(validRev)) {
                return;
            }

        }

        // "current" always ends the range; numeric revisions are ordered ascending
        String start = rev1;
        String end = rev2;
        if ("current".equals(rev1)) {
            start = rev2;
            end = rev1;
        } else if ("current".equals(rev2)) {
            start = rev1;
            end = rev2;
        } else if (Integer.parseInt(rev1) > Integer.parseInt(rev2)) {
            start = rev2;
            end = rev1;
        }
        // The returned string is not used; once scheduled, only the info dialog is shown, and the
        // report appears after a later reload.
        service.scheduleReport(context, start, end, new RPCCallback<String>() {

            @Override
            public void callback(final String data) {
                showReportStartedWindow();

            }
        });

    }

    /**
     * Shows a 400×250 dialog with a single close button, saying the comparison started and linking
     * to the project's monitor page.
     */
    private void showReportStartedWindow() {

        Dialog info = new Dialog(new AbstractDialogPage() {

            @Override
            protected boolean showCancelButton() {
                return false;
            }

            @Override
            protected String getTitleImage() {
                return null;
            }

            @Override
            protected String getTitle() {
                return Localization.getString("form.baseline.compare.dialog.title");
            }

            @Override
            protected IJSCallback getSaveCallBack() {
                return null;
            }

            @Override
            protected String getOkLabel() {
                return Localization.getString("definition.close");
            }

            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
                    @Override
                    public void callBack() {
                        // OK and the monitor link below both run the same closeCallBack.
                        closeCallBack.callBack();
                    }
                };
            }

            @Override
            protected IHTMLJsWidget getContent() {

                IHTMLJsBuilder builder = new HTMLBuilder();

                builder.appendText(Localization.getString("form.baseline.compare.dialog.started"));
                builder.appendHTML("<br/>");
                builder.appendText(Localization.getString("macro.import-automated-test-results.dialog.goToMonitor1") + " ");

                // The monitor URL is built from the stored context's project id, so context must
                // already be set by setParameters.
                EasyURL monitorUrl = PortalService.getPortal()
                        .createMonitorUrl(BaselinesPage.this.context.getScope()
                                .getProjectId());

                // Clicking the link also closes the dialog, while the link itself opens in the top
                // frame.
                HandlerReference handlerReference = registerEventHandler("click", new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        closeCallBack.callBack();

                    }
                }, false);

                builder.appendHyperlinkStart(monitorUrl, "_top", null, "text-decoration: underline;", false, Collections.singletonList(handlerReference));
                builder.appendText(Localization.getString("navigation.topic.monitor"));
                builder.appendElementEnd("a");
                builder.appendText(" " + Localization.getString("macro.import-automated-test-results.dialog.goToMonitor2"));

                HTMLSimpleContainer startedInfo = new HTMLSimpleContainer(builder.toString());
                startedInfo.setCssClass(AutomatedTestsImportPage.css2()
                        .HelpStyleClass());
                return startedInfo;
            }
        }, Localization.getString("form.baseline.compare.dialog.title"), false);
        this.registerChild(info);
        info.setWidth(400);
        info.setHeight(250);
        info.show();

    }

    /**
     * Same as handleUpdate but with an empty wizard, the "create" title and a 330-high dialog.
     */
    protected void handleCreate() {
        if (pWindow != null) {
            unRegisterChild(pWindow);
        }
        NewBaselineWizard newBaselineWizard = new NewBaselineWizard(null);
        WizardContainer wizard = new WizardContainer(newBaselineWizard, null);

        newBaselineWizard.addListener(new IWizard.Listener() {

            @Override
            public void finnished() {
                pWindow.close();
                showPage();

            }
        });

        pWindow = new Dialog(wizard, Localization.getString("dialog.createNewBaseline"), false);
        registerChild(pWindow);
        pWindow.setWidth(560);
        pWindow.setHeight(330);
        pWindow.show();
    }

    /**
     * subPath and parameters are ignored; only the context is kept before loading.
     */
    @Override
    public void setParameters(final PortalSiteContext context, final String subPath, final Map<String, String> parameters) {
        this.context = context;
        showPage();
    }

    /**
     * Puts both tables into progress mode, then loads everything in one async call whose result
     * goes to showPage2.
     */
    private void showPage() {
        reportsTable.startProgress();
        baselinesTable.startProgress();
        service.loadData(context, new RPCCallback<BaselinesData>() {

            @Override
            public void callback(final BaselinesData data) {
                showPage2(data);
            }
        });

    }

    /**
     * A null result leaves both tables and buttons as they were. Otherwise the baseline rows are a
     * synthetic head/current row followed by one row per server baseline, then the report rows,
     * footers, button states and job status are all refreshed.
     */
    protected void showPage2(final BaselinesData data) {
        if (data != null) {

            List<JTreeModelNode<JSBaseline>> baselinesNodes = new ArrayList<JTreeModelNode<JSBaseline>>();

            // The label joins three localized strings with single spaces.
            String label = Localization.getString("definition.head") + " " + Localization.getString("definition.slash") + " "
                    + Localization.getString("definition.current");

            // The synthetic row uses "current" as its revision, which the actions column and
            // handleCompare recognize.
            baselinesNodes.add(new JTreeModelNode<JSBaseline>("", null, null, true, null, true, new JSBaseline(null, "current", "", label), null));

            for (Object element : data.baselines) {
                // The lists hold plain Objects, so each element is cast to the row type.
                JSBaseline baseline = (JSBaseline) element;
                JTreeModelNode<JSBaseline> node = new JTreeModelNode<JSBaseline>("", null, null, true, null, true, baseline, null);
                baselinesNodes.add(node);
            }
            baselinesTableModel.getRootNode()
                    .setChildren(baselinesNodes);
            updateBaselineFooter();

            // Create and compare are enabled only as the server's permission flags allow.
            createButton.setDisabled(!data.canCreate());
            compareButton.setDisabled(!data.canCompare());

            List<JTreeModelNode<JSComparisonReport>> reportNodes = new ArrayList<JTreeModelNode<JSComparisonReport>>();

            for (Object element : data.reports) {
                JSComparisonReport report = (JSComparisonReport) element;
                JTreeModelNode<JSComparisonReport> node = new JTreeModelNode<JSComparisonReport>("", null, null, true, null, true, report, null);
                reportNodes.add(node);
            }
            reportsTableModel.getRootNode()
                    .setChildren(reportNodes);
            updateReportFooter();

            // Updated on every load, so a finished job's spinner disappears on the next refresh.
            updateReportStatusArea(data);

        }
    }

    /**
     * Example: a root with 4 children (the current row plus 3 baselines) gives a footer of "3"
     * followed by the localized word.
     */
    public void updateBaselineFooter() {
        // the "current" pseudo baseline row is not counted
        baselineTablePanel.setFooterHTML(baselinesTableModel.getRootNode()
                .getChildren()
                .size() - 1 + " " + Localization.getString("form.baseline.baselines"));
    }

    /**
     * Every report row is real, so the child count is shown as is.
     */
    public void updateReportFooter() {
        reportsPanel.setFooterHTML(reportsTableModel.getRootNode()
                .getChildren()
                .size() + " " + Localization.getString("form.baseline.reports"));
    }

    /**
     * The page has no markup of its own; all output comes from the composite built in the
     * constructor.
     */
    @Override
    public void render(final IHTMLJsBuilder builder) {
        mainComposite.render(builder);
    }
}
