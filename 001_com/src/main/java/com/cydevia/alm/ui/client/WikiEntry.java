/*
 * Bootstraps the wiki page's client module in the browser. On load it installs the error handler
 * and publishes functions for page script, then asks the portal service for init data; when the
 * reply arrives it injects the stylesheets of many widget classes, stores user and localization
 * settings in static globals, and scans the page DOM. The scan turns "LivePlan" placeholders and
 * wiki macro elements into live widgets, and processElements is also exposed as window.process so
 * page script can start another scan. A second path collects anchor hrefs under a marked
 * container, sends them to the work item service in one batch, and replaces the container's
 * content with the HTML returned for a matching link. The order inside the init-data callback
 * matters: styles and globals are set before any widget is built by the scan.
 */
package com.cydevia.alm.ui.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.builder.web.js.internal.BuildsPanel;
import com.cydevia.alm.projects.web.js.internal.editors.JSPercentualAssignmentEditor;
import com.cydevia.alm.projects.web.js.internal.editors.JSProjectsRolesEditor;
import com.cydevia.alm.reports.web.js.ArtifactReports;
import com.cydevia.alm.reports.web.js.ProjectReportPage;
import com.cydevia.alm.reports.web.js.ProjectReports;
import com.cydevia.alm.reports.web.js.ReportPanel;
import com.cydevia.alm.reports.web.js.ReportStatusFooter;
import com.cydevia.alm.reports.web.js.SimplePanel;
import com.cydevia.alm.reports.web.js.TestingReports;
import com.cydevia.alm.reports.web.js.portlet.QCentre;
import com.cydevia.alm.reports.web.js.portlet.Report2Page;
import com.cydevia.alm.reports.web.js.portlet.ReportPage;
import com.cydevia.alm.reports.web.js.portlet.SourceCodeQCentre;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.BaselinesPage;
import com.cydevia.alm.tracker.web.js.internal.CompareDocumentDialogPage;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.tracker.web.js.internal.LiveDocFolderOverview;
import com.cydevia.alm.tracker.web.js.internal.LiveDocOverview;
import com.cydevia.alm.tracker.web.js.internal.TrackerNew;
import com.cydevia.alm.tracker.web.js.internal.editors.JSPlanningConstraintEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSPriorityEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSRevisionEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSTitleEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSWorkRecordsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.UpdateFieldUpload;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportDialogPage;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportModulesDialogPage;
import com.cydevia.alm.tracker.web.js.internal.forms.ImportDialogPage;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WIHeaderLinkedWIBlock;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkReportDialogPage;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.GridSectionLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.AutofillComposite;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanFlash;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanPortlet;
import com.cydevia.alm.tracker.web.js.internal.matrix.TrMatrix;
import com.cydevia.alm.tracker.web.js.internal.matrix.TrMatrixDetailsDialog;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTimeMatrixCol;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTree;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.WPReuseModulesExecution;
import com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripExportDialogPage;
import com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripImportDialogPage;
import com.cydevia.alm.tracker.web.js.internal.timeMatrix.RightTotalTimeMatrixPanel;
import com.cydevia.alm.tracker.web.js.internal.timeMatrix.TimeMatrix;
import com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditRow;
import com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditRowToolbar;
import com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditTable;
import com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker;
import com.cydevia.alm.ui.client.activity.ActivityStreamMacroClient;
import com.cydevia.alm.ui.client.importer.ConditionWidget;
import com.cydevia.alm.ui.client.importer.ConditionsWidget;
import com.cydevia.alm.ui.client.importer.FieldRuleWidget;
import com.cydevia.alm.ui.client.importer.WordImportPage;
import com.cydevia.alm.ui.client.importer.WorkItemRuleWidget;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.parameter.ParameterEditorMacroClient;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.createtestrunbutton.CreateTestRunButtonMacroClient;
import com.cydevia.alm.ui.client.wiki.planintablebutton.PlanInTableButtonMacroClient;
import com.cydevia.alm.ui.client.wiki.plans.PlansMacroClient;
import com.cydevia.alm.ui.client.wiki.plans.WorkItemsBoardMacroClient;
import com.cydevia.alm.ui.client.wiki.statusbutton.StatusButtonMacroClient;
import com.cydevia.alm.ui.client.wiki.testsexecutionbutton.TestsExecutionButtonMacroClient;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRCalculatedFieldsDetail;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationPopupHelp;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.alm.ui.shared.wiki.template.AbstractTopicView;
import com.cydevia.alm.ui.shared.wiki.template.HTMLTopicViewItem;
import com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog;
import com.cydevia.java2js.js.client.widgets.JSPanel;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.calendar.internal.CalendarWorkDaysComposite;
import com.cydevia.portal.js.calendar.internal.JSCalendarElementEditor;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.portal.js.editors.cfdesigner.CFDesignerPage;
import com.cydevia.portal.js.editors.cfdesigner.CustomFieldsEditor;
import com.cydevia.portal.js.editors.enumdesigner.EnumDesignerPage;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;
import com.cydevia.portal.js.editors.enumdesigner.IconPickerPage;
import com.cydevia.portal.js.editors.enumdesigner.WILinkRoleRuleEditor;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.editors.richtext.JSRichTextToolbar;
import com.cydevia.portal.js.editors.richtext.RTFTableDialogPage;
import com.cydevia.portal.js.editors.richtext.RichTextAction;
import com.cydevia.portal.js.editors.richtext.RichTextCursorContextIcon;
import com.cydevia.portal.js.editors.workflowdesigner.WFActionsEditor;
import com.cydevia.portal.js.editors.workflowdesigner.WFDesignerPage;
import com.cydevia.portal.js.editors.workflowdesigner.WFOperationEditor;
import com.cydevia.portal.js.editors.workflowdesigner.WFTransitionMatrix;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.portal.js.internal.JSErrorDialogPage;
import com.cydevia.portal.js.internal.JSFeedbackPage;
import com.cydevia.portal.js.internal.SelectModuleDialogPage;
import com.cydevia.portal.js.internal.SelectProjectAndTypePage;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.WorkingArea;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.internal.navigation.GreenInfoSection;
import com.cydevia.portal.js.internal.navigation.ProjectHeader;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorPage;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.internal.navigation.classic.NavigatorPart;
import com.cydevia.portal.js.internal.navigation.classic.ProjectTree;
import com.cydevia.portal.js.monitor.internal.scheduler.SchedulerPane;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.portal.js.viewers.forms.PreviewBox;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.js.wiki.editor.WikiEditor;
import com.cydevia.portal.js.wizards.markproject.MoveProjectWizard;
import com.cydevia.portal.js.wizards.newdocument.NewDocumentWizardPage1;
import com.cydevia.portal.js.wizards.newproject.NewProjectWizard;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.JSLocalizationProvider;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.DialogTitle;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JIFrame;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSCalendar;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JSMonthCalendar;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JSSplitter;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.TitleArea;
import com.cydevia.reina.web.js.widgets.WindowCover;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractPage;
import com.cydevia.reina.web.js.widgets.editors.JSAbstractTextEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.js.widgets.editors.JSDateTimeEditor;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSNoEditor;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.editors.JSTextAreaEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.js.widgets.editors.RowState;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrix;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuGroupSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;
import com.cydevia.reina.web.js.widgets.treetable.ITableCss;
import com.cydevia.reina.web.js.widgets.treetable.JSTableSplitter;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GWT creates this entry point and calls onModuleLoad when the module's script has loaded; the
 * instance fields below hold the state shared by the external-link methods, while the DOM scanning
 * methods are static and need no instance.
 */
public class WikiEntry implements EntryPoint {

    /**
     * Both service proxies are created when the entry point is constructed, and each is passed
     * through CydeviaRPCRB.setTo before use.
     */
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    /**
     * portalService is used here only for the init-data request, and service only for the batched
     * external-link lookup in load.
     */
    private final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
    /**
     * Hrefs gathered by process and sent as one batch by load; it is created by
     * startExternalLinksTimer and cleared after each request. Duplicate hrefs are kept as separate
     * entries.
     */
    private List<String> externalLinksUrl;
    /**
     * Cancelled by load once a batch request has been issued.
     */
    private Timer timer;

    @Override
    public void onModuleLoad() {
        // Set up before anything else runs, so whatever handling it installs is already in place
        // for the publishing steps and the RPC below.
        JSErrorDialog.setupErrorhandler();
        HTMLJsWidget.publishEventHandler(JWindow.getTopLevelWindow());
        JSClientMessageHandler.publishMethod();
        WikiEditor.publishFunctions();
        WikiDocumentSaveDialog.publishFunctions();
        // All publishing happens synchronously, before the init data has arrived.
        publishFunctions();

        // The request is asynchronous: onModuleLoad carries on to startExternalLinksTimer at once,
        // and the callback runs later with the three steps in a fixed order.
        portalService.getInitData(new RPCCallback<InitData>() {
            @Override
            public void callback(InitData result) {
                // Styles go in first so that widgets created during the scan in processElements
                // already have their CSS on the page.
                injectCss();
                // Globals must be set before processElements, because macro clients and the live
                // plan portlet are constructed during that scan.
                dataLoaded(result);
                processElements();
            }
        });

        // Runs right after the init-data request is sent and before its reply can be handled, so
        // the URL list exists before any later step adds to it.
        startExternalLinksTimer();
    }

    /**
     * Copies the init data into static fields shared by the whole module; a second call simply
     * overwrites them with the newer data.
     */
    private void dataLoaded(InitData data) {
        InitData.setInstance(data);
        // The provider is built from the server's localization table and its showExternalized
        // flag, and becomes the one Localization uses from here on.
        Localization.provider = new JSLocalizationProvider(data.localizationData, data.showExternalized);
        CydeviaRPCRB.currentUserID = data.user.getId();
        // A static flag read by JSWorkItem, so it affects every work item shown afterwards.
        JSWorkItem.showOutlineNumberBeforeTitle = data.showOutlineNumberBeforeTitle;
    }

    /**
     * Marks the given container so load can find it again later, then records the href of every
     * anchor inside it. Example: a container holding links A and B adds A and B to
     * externalLinksUrl and gets the id cydevia_external_link_load.
     */
    private void process(Element element) {
        // Any id the element already had is replaced by the marker id.
        element.setId("cydevia_external_link_load");
        CydeviaGWTUtil.visitDOMElements(element, new CydeviaGWTUtil.DefaultDOMVisitor() {

            @Override
            public boolean visit(Node node) {
                if (Element.is(node)) {
                    Element element = Element.as(node);
                    // The tag name is compared case-insensitively, so both "A" and "a" count as
                    // anchors.
                    if ("a".equalsIgnoreCase(element.getTagName())) {
                        AnchorElement anchorElement = AnchorElement.as(element);
                        // The same getHref call is used in setElementHTML, so the collected string
                        // matches the key looked up there for the same anchor.
                        String url = anchorElement.getHref();
                        externalLinksUrl.add(url);
                        // An anchor returns false once its href has been recorded; every other
                        // node returns true so the walk goes on.
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each call adds the styles of one widget class to the page. The calls are grouped by the
     * module the class comes from, using the marker comments, and use whichever method each class
     * exposes: css, css2, css3, cssToolbar, cssToolbarMerged or style.
     */
    private void injectCss() {
        ConditionsWidget.css();
        ConditionWidget.css();
        FieldRuleWidget.css();
        DialogTitle.css();
        WordImportPage.css();
        WorkItemRuleWidget.css();
        
        WikiComponentToolbar.css2();
        WMRCalculatedFieldsDetail.css2();
        CustomFieldsEditor.css2();
        JSNotificationPopupHelp.css2();
        CustomFieldsEditor.css2();

        AbstractTopicView.css();
        HTMLTopicViewItem.css2();
        
        JSPanel.css();
        JSPreviewPanel.css();
        JSToolbar.css();

        JSDurationEditor.css();

        //reina
        CssFonts.css();
        HTMLContainer.css();
        HTMLPopupContainer.css();
        HTMLRPCAwareContainer.css2();
        HTMLScrollPane.css2();
        HTMLSimpleContainer.css2();
        HTMLSplitPane.css();
        JButton.css();
        ToolbarButton.cssToolbar();
        ToolbarPopupButton.cssToolbar();
        ToolbarMergedButton.cssToolbarMerged();

        JComboBox.css();
        JFrame.css();
        JIcon.css();
        JIconAction.css2();
        JIFrame.css();
        JRadioGroupItem.css();
        JSCalendar.css();
        JSCheckBox.css();
        JSMonthCalendar.css();
        JSPopupButton.css();
        JSPopupWindow.css();
        JSSplitter.css();
        JSTab.css();
        JSTabs.css();
        JTextArea.css();
        JTextBox.css();
        JWindow.css();
        OverflowArea.css();
        TitleArea.css();
        WindowCover.css();

        AbstractPage.css();

        JSAbstractTextEditor.css();
        JSCalendarEditor.css();
        JSDateTimeEditor.css2();
        JSImageDialog.css2();
        JSListEditor.css();
        JSNoEditor.css();
        JSSelector.css();
        JSTextAreaEditor.css();
        JSTextEditor.css2();
        MultiSelector.css();
        RowState.css();

        JSMatrix.css();

        ContextMenuGroupSplitter.css();
        ContextMenuItem.css();
        ContextMenuSplitter.css();
        ContextSubMenu.css();

        JTreeNode.css();
        TreeFilterInput.css2();

        ITableCss.css();
        JSTableSplitter.css();

        JSWizardButton.css2();
        WizardContainer.css2();
        //reina

        //builder
        BuildsPanel.css2();
        //builder

        //projects
        JSPercentualAssignmentEditor.css2();
        JSProjectsRolesEditor.css();
        //projects

        //reports
        ArtifactReports.css();
        JButton.css();
        JSPopupButton.css();
        ProjectReportPage.css();
        ProjectReports.css();
        ReportPanel.css();
        ReportStatusFooter.css();
        SimplePanel.css();
        TestingReports.css();
        QCentre.css();
        Report2Page.css();
        ReportPage.css();
        SourceCodeQCentre.css2();
        //reports

        //tracker
        BaselinesPage.css();
        CreateModuleDialogPage.css2();
        LiveDocFolderOverview.css();
        LiveDocOverview.css();
        TrackerNew.css();

        JSPlanningConstraintEditor.css();
        JSPriorityEditor.css2();
        JSRevisionEditor.css();
        JSTitleEditor.css3();
        JSWorkRecordsEditor.css2();

        JSFileUpload.css();
        UpdateFieldUpload.css2();

        JSCommentsEditor.css();

        ExportDialogPage.css2();
        ExportModulesDialogPage.css2();
        ImportDialogPage.css2();

        SecureActionsDelegate.css();
        WIHeaderLinkedWIBlock.css();
        WorkItemLayouter.css2();
        WorkItemPreview.css2();
        WorkReportDialogPage.css2();

        GridSectionLayouter.css();
        AutofillComposite.css();

        LivePlanFlash.css();

        TrMatrix.css();
        TrMatrixDetailsDialog.css();

        QPTimeMatrixCol.css();
        QPTrackerTable.css2();
        QPTrackerTree.css3();

        JSRevisionPicker.css();
        JSSelectRevisionDialog.css();

        ReuseModuleDetailsDelegate.css();
        WPReuseModulesExecution.css();

        // The round-trip dialog pages expose their styles through style() rather than a css
        // method.
        RoundTripExportDialogPage.style();
        RoundTripImportDialogPage.style();

        RightTotalTimeMatrixPanel.css();
        TimeMatrix.css();

        TreeeditRow.css2();
        TreeeditRowToolbar.css();
        TreeeditTable.css2();

        JSWorkItemPicker.css();
        //tracker

        //wiki
        WikiDocumentSaveDialog.css();
        //wiki

        //portal
        CalendarWorkDaysComposite.css();
        JSCalendarElementEditor.css2();

        CFDesignerPage.css();
        CustomFieldsEditor.css2();
        EnumDesignerPage.css();
        EnumerationEditor.css2();
        IconPickerPage.css2();
        WILinkRoleRuleEditor.css2();

        JSRichTextEditor.css();
        JSRichTextToolbar.css();
        RichTextAction.css();
        RichTextCursorContextIcon.css();
        RTFTableDialogPage.css2();

        WFActionsEditor.css2();
        WFDesignerPage.css();
        WFOperationEditor.css2();
        WFTransitionMatrix.css();

        JSErrorDialogPage.css();
        JSFeedbackPage.css2();
        SelectModuleDialogPage.css2();
        SelectProjectAndTypePage.css2();
        Workbench.css();
        WorkingArea.css();

        JSRevisionsEditor.css2();

        GreenInfoSection.css();
        ProjectHeader.css();
        ProjectSelectorPage.css2();

        Navigator.css();
        NavigatorPart.css();
        ProjectTree.css();

        SchedulerPane.css();

        AbstractTableAndQP.css();
        AbstractFormLayouter.css();
        JSValueList.css();
        PreviewBox.css();
        PreviewForm.css();
        AbstractQueryPanel.css();
        ResultCountRow.css();

        ContextHelpIcon.css3();
        MoveProjectWizard.css();
        NewDocumentWizardPage1.css();
        NewProjectWizard.css();
        //portal

        //wiki
        DefaultWikiMacroRenderer.css();
        //wiki


        CustomFieldsEditor.css2();
        // The last call in the method.
        CompareDocumentDialogPage.css2();
    }

    /**
     * JSNI: the body assigns a reference to the static processElements, without calling it, to the
     * host window's process property, so page script can call window.process() to scan content it
     * has added after load.
     */
    public static native void publishFunctions() /*-{
        $wnd.process =
        @com.cydevia.alm.ui.client.WikiEntry::processElements();
    }-*/;

    /**
     * Walks the whole body once. Elements whose id starts with "LivePlan" get a live plan portlet,
     * and Cydevia wiki node ids are dispatched to macro clients. Any exception stops the scan
     * with no error shown.
     */
    public static void processElements() {
        try {
            CydeviaGWTUtil.visitDOMElements(Document.get().getBody(), new CydeviaGWTUtil.DefaultDOMVisitor() {

                @Override
                public boolean visit(Node node) {
                    if (Element.is(node)) {
                        Element element = Element.as(node);
                        String id = element.getId();

                        // An id of null is skipped here, and the id is also passed to
                        // isCydeviaWikiNodeId in the next branch.
                        if (id != null && id.startsWith("LivePlan")) {
                            // The placeholder's content is replaced by the portlet, and false is
                            // returned for it. Macro elements fall through to the true below like
                            // any other node, so macros nested inside a macro element are still
                            // visited.
                            initLivePlan(element);
                            return false;
                        } else if (WikiEditHelper.isCydeviaWikiNodeId(id)) {
                            processWikiMacroElement(element, id);
                        }
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // failures while scanning the page are ignored
        }
    }

    /**
     * Only ids whose node name is "macro" are handled. The macro's parameters come from the id
     * itself, and its name picks the client. Example: a name of "plans" creates PlansMacroClient,
     * and a name with no match leaves the element untouched. Each client is created and processed
     * at once, and no reference to it is kept here.
     */
    protected static void processWikiMacroElement(Element element, String id) {
        // Every other node name, for example one that is not "macro", falls through with no
        // action.
        String nodeName = WikiEditHelper.getCydeviaWikiNodeNameFromId(id);
        if ("macro".equals(nodeName)) {
            // The same parameter map supplies the name used below and the WikiMacro handed to the
            // clients that take it.
            Map<String, String> params = WikiEditHelper.parseParamsFromId(id);
            WikiMacro macro = new WikiMacro(params);
            String name = macro.getName();

            // Clients differ in their arguments: some receive the parsed WikiMacro, and others
            // receive only the element.
            if ("activity-stream".equals(name)) {
                new ActivityStreamMacroClient(element, macro).process();
            } else if ("parameter-editor".equals(name)) {
                new ParameterEditorMacroClient(element).process();
            } else if ("testrun-status-button".equals(name)) {
                // The test-run and plan status buttons share StatusButtonMacroClient and differ
                // only in the StatusData.Type passed in.
                new StatusButtonMacroClient(element, macro, StatusData.Type.TestRun).process();
            } else if ("plan-status-button".equals(name)) {
                new StatusButtonMacroClient(element, macro, StatusData.Type.Plan).process();
            } else if ("plan-open-in-table".equals(name)) {
                new PlanInTableButtonMacroClient(element).process();
            } else if ("execute-testrun-button".equals(name)) {
                new TestsExecutionButtonMacroClient(element).process();
            } else if ("create-testrun-button".equals(name)) {
                new CreateTestRunButtonMacroClient(element, macro).process();
            } else if ("workitems-board".equals(name)) {
                new WorkItemsBoardMacroClient(element).process();
            } else if ("plans".equals(name)) {
                new PlansMacroClient(element).process();
            }
        }
    }

    /**
     * Replaces the URL list with a new empty one, so any hrefs collected before the call are
     * dropped.
     */
    public void startExternalLinksTimer() {
        externalLinksUrl = new ArrayList<String>();
    }

    /**
     * Sends every collected href in one request, and when the map of href to HTML comes back,
     * fills each container still marked for loading.
     */
    private void load() {
        // The request carries the list as it stands at this call.
        service.loadExternallyLinkedWorkItems(externalLinksUrl, new RPCCallback<Map<String, String>>() {
            @Override
            public void callback(final Map<String, String> result) {
                // The reply is handled against the current page, so a container is filled only if
                // it still carries the marker id when the answer arrives.
                CydeviaGWTUtil.visitDOMElements(Document.get().getBody(), new CydeviaGWTUtil.DefaultDOMVisitor() {
                    @Override
                    public boolean visit(Node node) {
                        if (Element.is(node)) {
                            Element element = Element.as(node);
                            // A marked container returns false after it is handed to
                            // setElementHTML, which walks its anchors itself.
                            if ("cydevia_external_link_load".equals(element.getId())) {
                                setElementHTML(element, result);
                                return false;
                            }
                        }
                        return true;
                    }
                });
            }
        });
        // Cleared as soon as the request has been issued, without waiting for the reply, so hrefs
        // collected afterwards form the next batch.
        externalLinksUrl.clear();
        timer.cancel();
    }

    /**
     * For each anchor inside the container whose href has an entry in the result map, climbs to
     * the marked container and replaces all of its content with that HTML. Anchors with no entry
     * leave the container as it was.
     */
    private void setElementHTML(Element element, Map<String, String> result) {
        CydeviaGWTUtil.visitDOMElements(element, new CydeviaGWTUtil.DefaultDOMVisitor() {

            @Override
            public boolean visit(Node node) {
                if (Element.is(node)) {
                    Element element = Element.as(node);
                    if ("a".equalsIgnoreCase(element.getTagName())) {
                        AnchorElement anchorElement = AnchorElement.as(element);
                        // The key is the same getHref value that process recorded, so a link
                        // collected as A matches the result entry for A.
                        String html = result.get(anchorElement.getHref());
                        // A null here means the server returned nothing for this link.
                        if (html != null) {
                            // Climbs from the anchor through its parents until it reaches the
                            // element carrying the marker id, which is the container that process
                            // marked.
                            while (!"cydevia_external_link_load".equals(element.getId())) {
                                element = element.getParentElement();
                            }
                            // The whole container is replaced, not just the anchor, so the HTML
                            // returned for one link takes the place of everything the container
                            // held.
                            element.setInnerHTML(html);
                            // With the new id, a later search for cydevia_external_link_load no
                            // longer matches this container.
                            element.setId("cydevia_external_link_loaded");
                            return false;
                        } else {
                            return false;
                        }

                    }
                }
                return true;
            }
        });
    }

    /**
     * Replaces a "LivePlan" placeholder's content with a freshly rendered portlet view, while the
     * placeholder element itself stays in the page with its id.
     */
    protected static void initLivePlan(Element element) {
        LivePlanPortlet pl = new LivePlanPortlet();
        // The portlet is rendered before the placeholder is emptied, so the new node is ready
        // before the old content goes.
        Node render = pl.render("view");
        // The placeholder keeps its id, so a later call to processElements matches it again and
        // renders a new portlet in its place.
        element.setInnerHTML("");
        element.appendChild(render);
    }

}
