/*
 * Starts the GWT client module: it registers page-wide handlers, requests the initial portal data
 * over RPC, and passes control to a code-split callback. That callback either calls the long list
 * of static css methods in injectCss or builds the workbench. onModuleLoad drives the flow, and
 * dataLoaded is the shared gate between the two outcomes. dataLoaded is called once with null
 * right away, and once more with the server's InitData when a successful reply arrives. A null
 * value picks the injectCss branch and a non-null value picks workbench creation. A failed request
 * builds nothing; it schedules a full page reload five seconds later.
 */
package com.cydevia.alm.ui.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JWindow;

/**
 * GWT calls onModuleLoad on this entry point when the module starts. The class keeps no state
 * besides the wrapped RPC proxy, and both dataLoaded calls run on the same instance.
 */
public class UIEntry implements EntryPoint {

    /**
     * The RPC proxy is passed through CydeviaRPCRB.setTo before use, and its return value is cast
     * back to the async interface, so every call below goes through that wrapped proxy.
     */
    private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    /**
     * Runs once per page load. The init-data request is sent first, and then dataLoaded(null) is
     * called without waiting for it, so the null pass does not depend on the server answering. The
     * InitData pass comes later through the RPC callback, if it comes at all.
     */
    public void onModuleLoad() {
        // These three registrations run before the request is sent, so they are already in place
        // whenever either RPC callback or the code-split callback fires.
        JSErrorDialog.setupErrorhandler();
        HTMLJsWidget.publishEventHandler(JWindow.getTopLevelWindow());
        NavigationControler.publishFunctions();

        // The request goes through the wrapped proxy from the field. The anonymous RPCCallback
        // splits the outcome: callback gets the InitData and handleError gets the Throwable.
        service.getInitData(new RPCCallback<InitData>() {
            @Override
            public void callback(final InitData result) {
                // This is the second entry into dataLoaded. If the server returns a null InitData,
                // this call takes the same null branch as the call below, and the workbench is not
                // created.
                dataLoaded(result);
            }

            @Override
            public boolean handleError(final Throwable caught) {
                // On error the page is reloaded after 5 * 1000 = 5000 ms, which runs onModuleLoad
                // again and sends a new request. A server that keeps failing therefore causes a
                // reload every five seconds.
                new CydeviaTimer() {
                    @Override
                    public void run() {
                        Window.Location.reload();
                    }
                }.schedule(5 * 1000);
                // true is returned at once. The reload is only scheduled at this point, so the
                // current page stays up for those five seconds.
                return true;
            }
        });
        // This call is made straight after the request is issued, not from a callback, so the null
        // branch of dataLoaded runs whether or not the request succeeds. Passing null is what
        // selects injectCss rather than Workbench creation.
        dataLoaded(null);
    }

    /**
     * Both branches run inside a GWT.runAsync callback, so GWT's code splitter can move the code
     * they reach into a fragment that is fetched on first use rather than shipped in the initial
     * script. That code includes the Workbench and every class named in injectCss. data is final
     * because the anonymous callback reads it after this method has already returned.
     */
    private void dataLoaded(final InitData data) {

        // UIEntry.class names the split point. Both calls to dataLoaded reach this one site, so
        // once its fragment has loaded, the later call does not need to fetch it again.
        GWT.runAsync(UIEntry.class, new RunAsyncCallback() {
            @Override
            public void onSuccess() {
                // Trace: dataLoaded(null) from onModuleLoad arrives here with data == null and
                // calls injectCss. dataLoaded(result) with a non-null InitData skips injectCss and
                // passes the data to Workbench.getInstance().create. Only one branch runs per
                // call.
                if (data == null) {
                    injectCss();
                } else {
                    Workbench.getInstance().create(data);
                }
            }

            @Override
            public void onFailure(final Throwable reason) {
                // Runs when the code fragment cannot be loaded. The Throwable is passed on with
                // the prefix text, and neither branch above runs for that call. Unlike the RPC
                // error path, no reload is scheduled here.
                CydeviaGWTUtil.alertException("Error loading code: ", reason);
            }
        });
    }

    /**
     * Calls a fixed list of static methods on widget, editor, page and panel classes, one after
     * another. None of them takes an argument and no return value is used. Only the null pass of
     * dataLoaded reaches this method. The calls use fully qualified names, so none of these
     * classes needs an import, and adding a class takes just one more line.
     */
    private void injectCss() {
        com.cydevia.alm.ui.client.importer.ConditionsWidget.css();
        com.cydevia.alm.ui.client.importer.ConditionWidget.css();
        com.cydevia.alm.ui.client.importer.FieldRuleWidget.css();
        com.cydevia.alm.ui.client.importer.WordImportPage.css();
        com.cydevia.reina.web.js.widgets.DialogTitle.css();
        com.cydevia.alm.ui.client.importer.WorkItemRuleWidget.css();
        com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar.css2();
        com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRCalculatedFieldsDetail.css2();
        com.cydevia.portal.js.editors.cfdesigner.CustomFieldsEditor.css2();
        com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationPopupHelp.css2();
        com.cydevia.portal.js.editors.cfdesigner.CustomFieldsEditor.css2();
        com.cydevia.alm.ui.shared.wiki.template.AbstractTopicView.css();
        com.cydevia.alm.ui.shared.wiki.template.HTMLTopicViewItem.css2();

        // This block calls into the shared widget packages: panels, toolbars, buttons, editors,
        // menus, trees, tables and wizards.
        com.cydevia.java2js.js.client.widgets.JSPanel.css();
        com.cydevia.java2js.js.client.widgets.JSPreviewPanel.css();
        com.cydevia.java2js.js.client.widgets.JSToolbar.css();
        com.cydevia.portal.js.editors.JSDurationEditor.css();
        com.cydevia.reina.web.js.css.CssFonts.css();
        com.cydevia.reina.web.js.widgets.HTMLContainer.css();
        com.cydevia.reina.web.js.widgets.HTMLPopupContainer.css();
        com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer.css2();
        com.cydevia.reina.web.js.widgets.HTMLScrollPane.css2();
        com.cydevia.reina.web.js.widgets.HTMLSimpleContainer.css2();
        com.cydevia.reina.web.js.widgets.HTMLSplitPane.css();
        com.cydevia.reina.web.js.widgets.JButton.css();
        com.cydevia.reina.web.js.widgets.JComboBox.css();
        com.cydevia.reina.web.js.widgets.JFrame.css();
        com.cydevia.reina.web.js.widgets.JIcon.css();
        com.cydevia.reina.web.js.widgets.JIconAction.css2();
        com.cydevia.reina.web.js.widgets.JIFrame.css();
        com.cydevia.reina.web.js.widgets.JRadioGroupItem.css();
        com.cydevia.reina.web.js.widgets.JSCalendar.css();
        com.cydevia.reina.web.js.widgets.JSCheckBox.css();
        com.cydevia.reina.web.js.widgets.JSMonthCalendar.css();
        com.cydevia.reina.web.js.widgets.JSPopupButton.css();
        com.cydevia.reina.web.js.widgets.JSPopupWindow.css();
        com.cydevia.reina.web.js.widgets.JSSplitter.css();
        com.cydevia.reina.web.js.widgets.JSTab.css();
        com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton.cssToolbarMerged();
        com.cydevia.reina.web.js.widgets.JSTabs.css();
        com.cydevia.reina.web.js.widgets.JTextArea.css();
        com.cydevia.reina.web.js.widgets.JTextBox.css();
        com.cydevia.reina.web.js.widgets.JWindow.css();
        com.cydevia.reina.web.js.widgets.OverflowArea.css();
        com.cydevia.reina.web.js.widgets.TitleArea.css();
        com.cydevia.reina.web.js.widgets.WindowCover.css();
        com.cydevia.reina.web.js.widgets.dialogs.AbstractPage.css();
        com.cydevia.reina.web.js.widgets.editors.JSAbstractTextEditor.css();
        com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor.css();
        com.cydevia.reina.web.js.widgets.editors.JSDateTimeEditor.css2();
        com.cydevia.reina.web.js.widgets.editors.JSImageDialog.css2();
        com.cydevia.reina.web.js.widgets.editors.JSListEditor.css();
        com.cydevia.reina.web.js.widgets.editors.JSNoEditor.css();
        com.cydevia.reina.web.js.widgets.editors.JSSelector.css();
        com.cydevia.reina.web.js.widgets.editors.JSTextAreaEditor.css();
        com.cydevia.reina.web.js.widgets.editors.JSTextEditor.css2();
        com.cydevia.reina.web.js.widgets.editors.MultiSelector.css();
        com.cydevia.reina.web.js.widgets.editors.RowState.css();
        com.cydevia.reina.web.js.widgets.matrix.JSMatrix.css();
        com.cydevia.reina.web.js.widgets.menu.ContextMenuGroupSplitter.css();
        com.cydevia.reina.web.js.widgets.menu.ContextMenuItem.css();
        com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter.css();
        com.cydevia.reina.web.js.widgets.menu.ContextSubMenu.css();
        com.cydevia.reina.web.js.widgets.tree.JTreeNode.css();
        com.cydevia.reina.web.js.widgets.tree.TreeFilterInput.css2();
        com.cydevia.reina.web.js.widgets.treetable.ITableCss.css();
        com.cydevia.reina.web.js.widgets.treetable.JSTableSplitter.css();
        com.cydevia.reina.web.js.widgets.JButton.css();
        com.cydevia.reina.web.js.widgets.JSPopupButton.css();
        com.cydevia.reina.web.js.widgets.wizard.JSWizardButton.css2();
        com.cydevia.reina.web.js.widgets.wizard.WizardContainer.css2();

        // The calls from here on target classes in the builder, projects, reports, tracker, wiki
        // and portal packages, with a few shared widget classes mixed in.
        com.cydevia.alm.builder.web.js.internal.BuildsPanel.css2();
        com.cydevia.alm.projects.web.js.internal.editors.JSPercentualAssignmentEditor.css2();
        com.cydevia.alm.projects.web.js.internal.editors.JSProjectsRolesEditor.css();
        com.cydevia.alm.reports.web.js.ArtifactReports.css();
        com.cydevia.alm.reports.web.js.ProjectReportPage.css();
        com.cydevia.alm.reports.web.js.ProjectReports.css();
        com.cydevia.alm.reports.web.js.ReportPanel.css();
        com.cydevia.alm.reports.web.js.ReportStatusFooter.css();
        com.cydevia.alm.reports.web.js.SimplePanel.css();
        com.cydevia.alm.reports.web.js.TestingReports.css();
        com.cydevia.alm.reports.web.js.portlet.QCentre.css();
        com.cydevia.alm.reports.web.js.portlet.Report2Page.css();
        com.cydevia.alm.reports.web.js.portlet.ReportPage.css();
        com.cydevia.alm.reports.web.js.portlet.SourceCodeQCentre.css2();
        com.cydevia.alm.tracker.web.js.internal.BaselinesPage.css();
        com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage.css2();
        com.cydevia.alm.tracker.web.js.internal.LiveDocFolderOverview.css();
        com.cydevia.alm.tracker.web.js.internal.LiveDocOverview.css();
        com.cydevia.alm.tracker.web.js.internal.TrackerNew.css();
        com.cydevia.alm.tracker.web.js.internal.editors.JSPlanningConstraintEditor.css();
        com.cydevia.alm.tracker.web.js.internal.editors.JSPriorityEditor.css2();
        com.cydevia.alm.tracker.web.js.internal.editors.JSRevisionEditor.css();
        com.cydevia.alm.tracker.web.js.internal.editors.JSTitleEditor.css3();
        com.cydevia.alm.tracker.web.js.internal.editors.JSWorkRecordsEditor.css2();
        com.cydevia.reina.web.js.widgets.JSFileUpload.css();
        com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.UpdateFieldUpload.css2();
        com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor.css();
        com.cydevia.alm.tracker.web.js.internal.forms.ExportDialogPage.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.ExportModulesDialogPage.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.ImportDialogPage.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate.css();
        com.cydevia.alm.tracker.web.js.internal.forms.WIHeaderLinkedWIBlock.css();
        com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.WorkReportDialogPage.css2();
        com.cydevia.alm.tracker.web.js.internal.forms.layout.GridSectionLayouter.css();
        com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.AutofillComposite.css();
        com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanFlash.css();
        com.cydevia.alm.tracker.web.js.internal.matrix.TrMatrix.css();
        com.cydevia.alm.tracker.web.js.internal.matrix.TrMatrixDetailsDialog.css();
        com.cydevia.alm.tracker.web.js.internal.querypanel.QPTimeMatrixCol.css();
        com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton.cssToolbar();
        com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton.cssToolbar();
        com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTable.css2();
        com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTree.css3();
        com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker.css();
        com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog.css();
        com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate.css();
        com.cydevia.alm.tracker.web.js.internal.rmw.WPReuseModulesExecution.css();
        com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripExportDialogPage.style();
        com.cydevia.alm.tracker.web.js.internal.roundtrip.RoundTripImportDialogPage.style();
        com.cydevia.alm.tracker.web.js.internal.timeMatrix.RightTotalTimeMatrixPanel.css();
        com.cydevia.alm.tracker.web.js.internal.timeMatrix.TimeMatrix.css();
        com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditRow.css2();
        com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditRowToolbar.css();
        com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditTable.css2();
        com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker.css();
        com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog.css();
        com.cydevia.portal.js.calendar.internal.CalendarWorkDaysComposite.css();
        com.cydevia.portal.js.calendar.internal.JSCalendarElementEditor.css2();
        com.cydevia.portal.js.editors.cfdesigner.CFDesignerPage.css();
        com.cydevia.portal.js.editors.cfdesigner.CustomFieldsEditor.css2();
        com.cydevia.portal.js.editors.enumdesigner.EnumDesignerPage.css();
        com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor.css2();
        com.cydevia.portal.js.editors.enumdesigner.IconPickerPage.css2();
        com.cydevia.portal.js.editors.enumdesigner.WILinkRoleRuleEditor.css2();
        com.cydevia.portal.js.editors.richtext.JSRichTextEditor.css();
        com.cydevia.portal.js.editors.richtext.JSRichTextToolbar.css();
        com.cydevia.portal.js.editors.richtext.RichTextAction.css();
        com.cydevia.portal.js.editors.richtext.RichTextCursorContextIcon.css();
        com.cydevia.portal.js.editors.richtext.RTFTableDialogPage.css2();
        com.cydevia.portal.js.editors.workflowdesigner.WFActionsEditor.css2();
        com.cydevia.portal.js.editors.workflowdesigner.WFDesignerPage.css();
        com.cydevia.portal.js.editors.workflowdesigner.WFOperationEditor.css2();
        com.cydevia.portal.js.editors.workflowdesigner.WFTransitionMatrix.css();
        com.cydevia.portal.js.internal.JSErrorDialogPage.css();
        com.cydevia.portal.js.internal.JSFeedbackPage.css2();
        com.cydevia.portal.js.internal.SelectModuleDialogPage.css2();
        com.cydevia.portal.js.internal.SelectProjectAndTypePage.css2();
        com.cydevia.portal.js.internal.Workbench.css();
        com.cydevia.portal.js.internal.WorkingArea.css();
        com.cydevia.portal.js.internal.editors.JSRevisionsEditor.css2();
        com.cydevia.portal.js.internal.navigation.GreenInfoSection.css();
        com.cydevia.portal.js.internal.navigation.ProjectHeader.css();
        com.cydevia.portal.js.internal.navigation.ProjectSelectorPage.css2();
        com.cydevia.portal.js.internal.navigation.classic.Navigator.css();
        com.cydevia.portal.js.internal.navigation.classic.NavigatorPart.css();
        com.cydevia.portal.js.internal.navigation.classic.ProjectTree.css();
        com.cydevia.portal.js.monitor.internal.scheduler.SchedulerPane.css();
        com.cydevia.portal.js.viewers.AbstractTableAndQP.css();
        com.cydevia.portal.js.viewers.forms.AbstractFormLayouter.css();
        com.cydevia.portal.js.viewers.forms.JSValueList.css();
        com.cydevia.portal.js.viewers.forms.PreviewBox.css();
        com.cydevia.portal.js.viewers.forms.PreviewForm.css();
        com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel.css();
        com.cydevia.portal.js.viewers.treetable.ResultCountRow.css();
        com.cydevia.portal.js.widgets.ContextHelpIcon.css3();
        com.cydevia.portal.js.wizards.markproject.MoveProjectWizard.css();
        com.cydevia.portal.js.wizards.newdocument.NewDocumentWizardPage1.css();
        com.cydevia.portal.js.wizards.newproject.NewProjectWizard.css();
        com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer.css();
        com.cydevia.portal.js.editors.cfdesigner.CustomFieldsEditor.css2();
        com.cydevia.alm.tracker.web.js.internal.CompareDocumentDialogPage.css2();
        com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergerPopupButton.cssToolbarMerged();
        // This is the last call. injectCss returns after it, and the runAsync success callback
        // ends there for the null pass.
        com.cydevia.portal.js.viewers.querypanel.SearchQueryButton.cssSearch();
    }
}
