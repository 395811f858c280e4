/*
 * Builds a dialog page that creates a work report for the current navigation scope and manages the
 * reports that already exist there. The first content request fetches report metadata
 * asynchronously. The result fills in a form: title, file name and overwrite, period start and
 * finish, grouping, timeline and scale, work record list, and query restriction. Below the form
 * sit a table of existing reports with selection checkboxes and a bottom bar with remember,
 * refresh and delete controls. Calls must follow the order getContent, loadData, dataLoaded,
 * because dataLoaded creates the editors that renderTop and handleStartReport read. The scope
 * captured in loadData is shared by every later service call and every download link.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.http.client.URL;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSWorkReportData;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.WorkReportSaveData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WorkReportDialogPage extends AbstractDialogPage
{
    /**
     * Key under which the remembered form settings are read in dataLoaded and written in
     * handleStartReport when the remember box is checked.
     */
    private final String WORK_REPORT_CONFIG = "work_report_config";
    /**
     * Set in loadData from the current navigation context. deleteSelected, refreshTable,
     * handleStartReport and getDownloadUrl all depend on it, so none of them may run before
     * loadData.
     */
    private IScope scope;
    /**
     * Set only through setWorkItemQuery. handleStartReport sends it only while the use-query
     * checkbox is on, so a query that was never set is sent as null in that case.
     */
    private String query;
    /**
     * Assigned in dataLoaded before createEditors, because the date, scale and grouping builders
     * read time points, project bounds, time scales and groupings from it.
     */
    private JSWorkReportData workReportData;
    /**
     * Created in the constructor so that getContent can return it at once. Its content is replaced
     * by the composite only after the data arrives, and the RPC callbacks also receive it.
     */
    private HTMLRPCAwareContainer container;
    /**
     * Holds the rendered form HTML. showReport later overwrites it with a success or failure
     * message.
     */
    private HTMLContainer topContainer;
    private JSEditorModel<String> titleEditorModel;
    private JSEditorModel<String> fileNameEditorModel;
    private JSEditorModel<JSDateOnly> startEditorModel;
    private JSEditorModel<JSDateOnly> finishEditorModel;
    /**
     * Enabled only while the timeline checkbox is on; the listener in createScaleCombo keeps the
     * two in sync.
     */
    private JComboBox<JSWorkReportData.JSOption> scaleCombo;
    private JSEditorModel<List<IJSListItem>> groupingSelectorModel;
    private JSEditorModel<Boolean> useQueryEditorModel;
    /**
     * Its root node's children are replaced wholesale by fetchTable each time report data arrives.
     */
    private JTreeModel<JSReportData> tableModel;
    private JSTreeTable<JSReportData> table;
    private JSCheckBox rememberBox;
    private JSTextEditor titleEditor;
    private JSTextEditor fileNameEditor;
    private JSBooleanEditor overwriteEditor;
    private JSEditorModel<Boolean> overwriteEditorModel;
    private JSBooleanEditor timelineEditor;
    private JSEditorModel<Boolean> timelineEditorModel;
    private JSBooleanEditor workRecordListEditor;
    private JSEditorModel<Boolean> workRecordListEditorModel;
    private JSWorkReportDateEditor finnishEditor;
    private JSWorkReportDateEditor startEditor;
    /**
     * Async RPC proxy, passed through CydeviaRPCRB.setTo before use. All fetch, delete and start
     * calls go through it.
     */
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    /**
     * Assembled once in dataLoaded and set again as the container content by showReport after the
     * top area changes.
     */
    private HTMLComposite composite;
    
    /**
     * Row value for the report table that pairs a report with its checkbox state. deleteSelected
     * reads the selection from these objects rather than from the widgets. fetchTable creates them
     * unselected, so every refresh or delete clears all selections.
     */
    private static class JSReportData
    {
        private JSWorkReportData.JSReport report;
        private boolean selected;
        
        public JSReportData(JSWorkReportData.JSReport report, boolean selected)
        {
            this.report = report;
            this.selected = selected;
        }
        
        public JSWorkReportData.JSReport getReport()
        {
            return report;
        }
        
        public boolean isSelected()
        {
            return selected;
        }
        
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }
    
    /**
     * Only the container exists at construction time. Every editor is null until dataLoaded runs.
     */
    public WorkReportDialogPage()
    {
        container = new HTMLRPCAwareContainer();
    }
    
    /**
     * Starts the asynchronous load and returns the still-empty container. It calls loadData on
     * every invocation, so each call issues a new fetch.
     */
    @Override
    protected IHTMLJsWidget getContent()
    {
        loadData();
        return container;
    }
    
    /**
     * Captures the scope first because the request and all later actions use the same scope. The
     * response is routed through dataLoaded.
     */
    private void loadData()
    {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        scope = context.getScope();
        service.getWorkReportData(scope, new RPCWidgetCallback<JSWorkReportData>(null, container, false)
        {
            @Override
            public void callback(JSWorkReportData data)
            {
                // The response is dropped when the page is no longer registered with its parents,
                // so no widgets are built for a page that has been detached.
                if (!WorkReportDialogPage.this.isRegisteredWithParents())
                {
                    return;
                }
                dataLoaded(data);
            }
        });
    }
    
    /**
     * Must run after workReportData is set and before renderTop, which renders these editors. With
     * no saved data it uses these defaults: a localized title, "workreport.xls" as the file name,
     * overwrite off and work record list off. The period, scale and timeline defaults come from
     * the helper methods it calls.
     */
    private void createEditors(WorkReportSaveData savedData)
    {
        // title
        titleEditor = new JSTextEditor();
        titleEditorModel = titleEditor.createModel(savedData != null ? savedData.title : Localization.getString("dialog.createWorkReport.workReport"), null, null, false, false, false, false);
        titleEditor.setEditOnDemand(false);
        registerChild(titleEditor);
        
        // filename
        fileNameEditor = new JSTextEditor();
        fileNameEditorModel = fileNameEditor.createModel(savedData != null ? savedData.fileName : "workreport.xls", null, null, false, false, false, false);
        fileNameEditor.setEditOnDemand(false);
        registerChild(fileNameEditor);
        
        // override
        overwriteEditor = new JSBooleanEditor();
        overwriteEditorModel = overwriteEditor.createModel(savedData != null ? savedData.override : false, null, null, false, false, false, false);
        overwriteEditor.setEditOnDemand(false);
        registerChild(overwriteEditor);
        
        // period start
        createStartPeriodDateRow(savedData);
        
        // period end
        createFinnishPeriodDateRow(savedData);
        
        // scale
        createScaleCombo(savedData);
        
        // work record list
        workRecordListEditor = new JSBooleanEditor();
        workRecordListEditorModel = workRecordListEditor.createModel(savedData != null ? savedData.workRecordList : false, null, null, false, false, false, false);
        workRecordListEditor.setEditOnDemand(false);
        registerChild(workRecordListEditor);
    }
    
    /**
     * Writes a two-column table into the builder, with a label cell and an editor cell on each
     * row. Because the editors render into this HTML, they must already exist. The use-query
     * editor is the exception: it is created during this render, so useQueryEditorModel is null
     * until renderTop has run.
     */
    private void renderTop(IHTMLBuilder builder, WorkReportSaveData savedData)
    {
        // The row order is title, file name with overwrite, period start, period finish, grouping,
        // timeline and scale, work record list, and query.
        builder.appendTable("5", "1", null, null);
        
        // Title
        builder.appendHTML("<tr><td>");
        HTMLTextWidget titleText = new HTMLTextWidget(Localization.getString("definition.title") + Localization.getString("definition.colon"));
        registerChild(titleText);
        titleText.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, null, null);
        builder.appendElementStart("div", null, "padding-left:1px;", null);
        titleEditor.render(builder);
        builder.appendElementEnd("div");
        builder.appendHTML("</td></tr>");
        
        // File name
        builder.appendHTML("<tr><td>");
        HTMLTextWidget fileNameText = new HTMLTextWidget(Localization.getString("definition.fileName") + Localization.getString("definition.colon"));
        fileNameText.render(builder);
        builder.appendHTML("</td><td>");
        // A nested full-width table puts the file name editor, the overwrite checkbox and its
        // label on one line. The editor cell takes half the width.
        builder.appendTable("0", "1", null, "width: 100%;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "width: 50%;", null);
        fileNameEditor.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, "width: 10px;padding: 5px;", null);
        overwriteEditor.render(builder);
        builder.appendHTML("</td><td>");
        HTMLTextWidget overwriteText = new HTMLTextWidget(Localization.getString("dialog.createWorkReport.overrideExistingFile"));
        overwriteText.render(builder);
        builder.appendHTML("</td></tr>");
        builder.appendHTML("</table>");
        builder.appendHTML("</td></tr>");
        
        // Period
        renderPeriodDateRow(builder, true);
        renderPeriodDateRow(builder, false);
        
        // Grouping
        renderGroupingRow(builder, savedData);
        
        // Scale
        renderScaleRow(builder);
        
        // Work record list
        renderWorkRecordListRow(builder);
        
        // Query
        renderUseQueryEditorRow(builder, savedData);
        
        builder.appendHTML("</table>");
    }
    
    /**
     * The label cell is left empty so the checkbox lines up with the editor column. The checkbox
     * defaults to on when nothing is saved, which means reports are limited to the query's work
     * items by default.
     */
    private void renderUseQueryEditorRow(IHTMLBuilder builder, WorkReportSaveData savedData)
    {
        builder.appendHTML("<tr><td>");
        builder.appendHTML("</td><td>");
        HTMLComposite cellComp = new HTMLComposite();
        registerChild(cellComp);
        // The row layout puts the checkbox and its wrapping description side by side. The text
        // takes the remaining width.
        cellComp.setLayout(new RowLayout(false, null, null, null));
        JSBooleanEditor useQueryEditor = new JSBooleanEditor();
        useQueryEditorModel = useQueryEditor.createModel(savedData != null ? savedData.useQuery : true, null, null, false, false, false, false);
        useQueryEditor.setEditOnDemand(false);
        registerChild(useQueryEditor);
        cellComp.addChild(useQueryEditor, null);
        HTMLTextWidget selectionText = new HTMLTextWidget(Localization.getString("dialog.createWorkReport.onlyWorkFromWorkItems"));
        selectionText.setWrap(true);
        cellComp.addChild(selectionText, new RowLayout.Data(null, "width:100%"));
        cellComp.render(builder);
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * Renders the editor built in createEditors. It does not create a new one, so the model read
     * in handleStartReport is the one shown here.
     */
    private void renderWorkRecordListRow(IHTMLBuilder builder)
    {
        builder.appendHTML("<tr><td>");
        HTMLTextWidget workRecordListText = new HTMLTextWidget(Localization.getString("dialog.createWorkReport.workRecordList") + Localization.getString("definition.colon"));
        workRecordListText.render(builder);
        builder.appendHTML("</td><td>");
        HTMLComposite composite = new HTMLComposite();
        registerChild(composite);
        composite.setLayout(new RowLayout(false, null, null, null));
        composite.addChild(workRecordListEditor, null);
        HTMLTextWidget scopeText = new HTMLTextWidget(Localization.getString("dialog.createWorkReport.includeWorkRecordedInWorkItem"));
        scopeText.setWrap(true);
        composite.addChild(scopeText, new RowLayout.Data(null, "width:100%"));
        composite.render(builder);
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * The flag selects both the label and the editor. renderTop calls this once with true and once
     * with false.
     */
    private void renderPeriodDateRow(IHTMLBuilder builder, boolean start)
    {
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "white-space:nowrap", null);
        // The label ends with a trailing space, and the cell uses nowrap, so the label never
        // breaks across lines.
        HTMLTextWidget dateText = new HTMLTextWidget(start ? Localization.getString("dialog.createWorkReport.periodStar") + Localization.getString("definition.colon") + " "
                : Localization.getString("dialog.createWorkReport.periodFinish") + Localization.getString("definition.colon") + " ");
        dateText.render(builder);
        builder.appendHTML("</td><td>");
        if (start)
        {
            startEditor.render(builder);
        }
        else
        {
            finnishEditor.render(builder);
        }
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * The date editor receives the loaded time points and the project start and finish. Its model
     * starts with null data. A saved period start replaces that only when it has a non-null
     * normalized date; otherwise the editor keeps its initial empty value.
     */
    private void createStartPeriodDateRow(WorkReportSaveData savedData)
    {
        ArrayList timePoints = workReportData.getTimePoints();
        startEditor = new JSWorkReportDateEditor(timePoints, workReportData.getProjectStart(), workReportData.getProjectFinish());
        JSEditorModel<JSDateOnly> model = startEditor.createModel(null, null, null, false, true, false, false);
        startEditorModel = model;
        startEditor.setEditOnDemand(false);
        registerChild(startEditor);
        if (savedData != null && savedData.periodStart != null && savedData.periodStart.getNormalizedDate() != null)
        {
            startEditor.getModel().setData(savedData.periodStart);
        }
        
    }
    
    /**
     * Mirrors createStartPeriodDateRow for the finish date, using the saved periodFinnish value
     * under the same normalized-date condition.
     */
    private void createFinnishPeriodDateRow(WorkReportSaveData savedData)
    {
        ArrayList timePoints = workReportData.getTimePoints();
        finnishEditor = new JSWorkReportDateEditor(timePoints, workReportData.getProjectStart(), workReportData.getProjectFinish());
        JSEditorModel<JSDateOnly> model = finnishEditor.createModel(null, null, null, false, true, false, false);
        finishEditorModel = model;
        finnishEditor.setEditOnDemand(false);
        registerChild(finnishEditor);
        if (savedData != null && savedData.periodFinnish != null && savedData.periodFinnish.getNormalizedDate() != null)
        {
            finnishEditor.getModel().setData(savedData.periodFinnish);
        }
        
    }
    
    /**
     * Puts the timeline checkbox, the scale label and the scale combo in a nested table within the
     * editor cell, so the combo sits right next to the checkbox that enables it.
     */
    private void renderScaleRow(IHTMLBuilder builder)
    {
        builder.appendHTML("<tr><td>");
        HTMLTextWidget timelineText = new HTMLTextWidget(Localization.getString("dialog.createWorkReport.timeline") + Localization.getString("definition.colon"));
        timelineText.render(builder);
        builder.appendHTML("</td><td>");
        builder.appendTable("0", "0", null, null);
        builder.appendHTML("<tr><td>");
        timelineEditor.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "padding: 0px 5px 0px 5px", null);
        HTMLTextWidget scaleText = new HTMLTextWidget(Localization.getString("definition.scale") + Localization.getString("definition.colon"));
        scaleText.render(builder);
        builder.appendHTML("</td><td>");
        scaleCombo.render(builder);
        builder.appendHTML("</td></tr></table>");
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * The timeline checkbox defaults to on without saved data. The listener re-derives the combo's
     * disabled state on every change, and the last line sets the initial state, because the
     * listener fires only on later changes.
     */
    private void createScaleCombo(WorkReportSaveData savedData)
    {
        boolean timelineOn = savedData != null ? savedData.timeline : true;
        timelineEditor = new JSBooleanEditor();
        timelineEditorModel = timelineEditor.createModel(timelineOn, null, null, false, false, false, false);
        final JSEditorModel.DefaultListener wiListener = new JSEditorModel.DefaultListener()
        {
            @Override
            public void dataChanged()
            {
                scaleCombo.setDisabled(!timelineEditorModel.getData());
            }
        };
        timelineEditorModel.addListener(wiListener);
        timelineEditor.setEditOnDemand(false);
        registerChild(timelineEditor);
        
        List scaleItems = new ArrayList();
        String defaultOption = null;
        // Picks the option to preselect. Without saved data, the last option flagged default wins.
        // With saved data, only the option whose id equals the saved scale counts. For example,
        // with options day (default), week and month, no saved data selects day and a saved
        // "month" selects month. A saved id that matches no option leaves defaultOption null, so
        // no selection is made.
        for (Iterator i = workReportData.getTimeScales().iterator(); i.hasNext();)
        {
            JSWorkReportData.JSOption option = (JSWorkReportData.JSOption)i.next();
            if (option.isDefault() && savedData == null)
            {
                defaultOption = option.getId();
            }
            if (savedData != null && option.getId().equals(savedData.scale))
            {
                defaultOption = option.getId();
            }
            // Each combo item carries the whole option as its data. handleStartReport reads the
            // scale id back from that data.
            scaleItems.add(new JComboBox.ComboBoxItem(option.getLabel(), option.getId(), null, null, option, null));
        }
        scaleCombo = new JComboBox<JSWorkReportData.JSOption>(null, scaleItems, 80, false, false);
        registerChild(scaleCombo);
        if (defaultOption != null)
        {
            scaleCombo.selectByValue(defaultOption);
        }
        scaleCombo.setDisabled(!timelineOn);
    }
    
    /**
     * Every loaded grouping is an allowed value, but only options whose ids appear in the saved
     * grouping list start out selected. Without saved data the selection starts empty.
     */
    private void renderGroupingRow(IHTMLBuilder builder, WorkReportSaveData savedData)
    {
        String groupingLabel = Localization.getString("dialog.createWorkReport.grouping");
        builder.appendHTML("<tr><td>");
        HTMLTextWidget groupingText = new HTMLTextWidget(groupingLabel + ":");
        groupingText.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, JSUtil.isFF ? "padding-left:2px;" : null, null);
        ArrayList<IJSUIValue> options = new ArrayList<IJSUIValue>();
        List<IJSListItem> values = new ArrayList<IJSListItem>();
        for (Iterator i = workReportData.getGroupings().iterator(); i.hasNext();)
        {
            JSWorkReportData.JSOption option = (JSWorkReportData.JSOption)i.next();
            options.add(option);
            if (savedData != null && savedData.grouping.contains(option.getId()))
            {
                values.add(option);
            }
        }
        MultiSelector groupingSelector = new MultiSelector();
        List<IJSListItem> data = savedData != null ? values : new ArrayList<IJSListItem>();
        groupingSelectorModel = groupingSelector.createModel(data, groupingLabel, new ListAllowedValues(options), false, true, false, false);
        // Changing the selection notifies the container that its size changed, so the layout can
        // adjust to the selector's new content.
        final JSEditorModel.DefaultListener wiListener = new JSEditorModel.DefaultListener()
        {
            @Override
            public void dataChanged()
            {
                container.sizeChanged();
            }
        };
        groupingSelectorModel.addListener(wiListener);
        groupingSelector.setEditOnDemand(false);
        registerChild(groupingSelector);
        groupingSelector.render(builder);
        builder.appendHTML("</td></tr>");
    }
    
    /**
     * The order matters. The editors must exist before renderTop, and createTable must run before
     * fetchTable, which writes into tableModel. The composite becomes visible only on the last
     * line, after every region has been added.
     */
    private void dataLoaded(JSWorkReportData concreteData)
    {
        this.workReportData = concreteData;
        // Yields null when nothing has been remembered. Every create and render method then falls
        // back to its own defaults.
        WorkReportSaveData savedData = (WorkReportSaveData)UICustomizationManager.getData(WORK_REPORT_CONFIG);
        createEditors(savedData);
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(css2().Container(), null));
        topContainer = new HTMLContainer();
        IHTMLBuilder topBuilder = new HTMLBuilder();
        renderTop(topBuilder, savedData);
        // The form is built as one HTML string and set in a single step. The child widgets were
        // registered while it was being rendered.
        topContainer.setHTMLContent(topBuilder.toString());
        composite.addChild(topContainer, new BorderLayout.Data("top", css2().Top(), null));
        
        createTable();
        // The initial table rows come from the report list delivered with the first response, so
        // no separate fetch is needed.
        fetchTable(workReportData.getWorkReports());
        composite.addChild(table, new BorderLayout.Data("middle", null, null));
        
        // The checkbox starts unchecked every time. handleStartReport persists the settings only
        // if the user checks it.
        rememberBox = new JSCheckBox("", false, false);
        registerChild(rememberBox);
        HTMLContainer bottom = new HTMLContainer();
        IHTMLJsBuilder bottomBuilder = new HTMLBuilder();
        bottomBuilder.appendTable("0", "0", null, "width:100%;");
        bottomBuilder.appendElementStart("tr", null, null, null);
        bottomBuilder.appendElementStart("td", null, "width:20px", null);
        rememberBox.render(bottomBuilder);
        bottomBuilder.appendElementEnd("td");
        bottomBuilder.appendElementStart("td", CssFonts.css().basic(), "white-space:nowrap;width:100%", null);
        bottomBuilder.appendText(Localization.getString("dialog.createWorkReport.rememberThisConfiguration"));
        bottomBuilder.appendElementEnd("td");
        bottomBuilder.appendElementStart("td", null, "padding: 5px 5px 0px 0px", "align=\"right\"");
        JButton refreshButton = new JButton(Localization.getString("definition.refresh"), null, null, new IJSEventHandler()
        {
            public void handleEvent(Event event, Node target)
            {
                refreshTable();
            }
        }, false, css2().Button());
        registerChild(refreshButton);
        refreshButton.render(bottomBuilder);
        bottomBuilder.appendElementEnd("td");
        bottomBuilder.appendElementStart("td", null, "padding-top: 5px", "align=\"right\"");
        JButton deleteButton = new JButton(Localization.getString("dialog.createWorkReport.deleteSelected.button"), null, null, new IJSEventHandler()
        {
            public void handleEvent(Event event, Node target)
            {
                deleteSelected();
            }
        }, false, css2().Button());
        registerChild(deleteButton);
        deleteButton.render(bottomBuilder);
        bottomBuilder.appendHTML("</td></tr></table>");
        bottom.setHTMLContent(bottomBuilder.toString());
        composite.addChild(bottom, new BorderLayout.Data("bottom", css2().Bottom(), null));
        
        container.setContent(composite);
    }
    
    /**
     * Collects the file names of checked rows from the model's row data. No request is sent when
     * nothing is checked. Otherwise the server's returned report list replaces the table rows,
     * which also clears all checkboxes.
     */
    protected void deleteSelected()
    {
        ArrayList<String> fileNames = new ArrayList<String>();
        List<JTreeModelNode<JSReportData>> items = tableModel.getRootNode().getChildren();
        for (Iterator iter = items.iterator(); iter.hasNext();)
        {
            JTreeModelNode<JSReportData> node = (JTreeModelNode<JSReportData>)iter.next();
            JSReportData data = node.getData();
            if (data.isSelected())
            {
                fileNames.add(data.getReport().getFileName());
            }
        }
        if (!fileNames.isEmpty())
        {
            service.deleteWorkReports(scope, fileNames, new RPCCallback<ArrayList<JSWorkReportData.JSReport>>()
            {
                @Override
                public void callback(ArrayList<JSWorkReportData.JSReport> data)
                {
                    fetchTable(data);
                }
            });
        }
    }
    
    /**
     * Reloads the report list for the stored scope and rebuilds the rows from the response.
     */
    protected void refreshTable()
    {
        service.getWorkReports(scope, new RPCCallback<ArrayList<JSWorkReportData.JSReport>>()
        {
            @Override
            public void callback(ArrayList<JSWorkReportData.JSReport> data)
            {
                fetchTable(data);
            }
        });
    }
    
    /**
     * Takes a raw collection whose elements must be JSReport objects. It wraps each one in a new
     * unselected row and replaces all children of the root node. An empty collection therefore
     * leaves an empty table.
     */
    protected void fetchTable(Collection workReports)
    {
        List<JTreeModelNode<JSReportData>> rows = new ArrayList<JTreeModelNode<JSReportData>>();
        for (Iterator iter = workReports.iterator(); iter.hasNext();)
        {
            JSWorkReportData.JSReport report = (JSWorkReportData.JSReport)iter.next();
            JSReportData data = new JSReportData(report, false);
            rows.add(new JTreeModelNode<JSReportData>(null, null, null, false, null, true, data, null));
        }
        tableModel.getRootNode().setChildren(rows);
    }
    
    /**
     * Defines two columns: the file column at width 350 and the created column at width 130. It
     * then builds the tree model with a root node and the tree table, which must both exist before
     * fetchTable is called.
     */
    private void createTable()
    {
        JSTableColumnsModel<JSReportData> cModel = new JSTableColumnsModel<JSReportData>();
        cModel.columns().add(new JSTableColumnModel<JSReportData>(cModel, true, true, true, 350, false, "left")
        {
            @Override
            public String getId()
            {
                return "file";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder)
            {
                builder.appendText(Localization.getString("definition.file"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSReportData data, IHTMLJsContainerWidget container)
            {
                // The checkbox starts from the row's stored state and writes every change back
                // into the row data. deleteSelected later reads from that data, not from the
                // widget.
                final JSCheckBox box = new JSCheckBox("", data.isSelected(), false);
                box.setValueChangedCallback(new IJSCallback()
                {
                    
                    @Override
                    public void callBack()
                    {
                        data.setSelected(box.isChecked());
                    }
                });
                registerChild(box);
                JSWorkReportData.JSReport report = data.getReport();
                builder.appendTable("0", "0", null, null);
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", null, null, null);
                box.render(builder);
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, null, null);
                // The file name is shown as an underlined link to the same download URL that
                // handleDownload opens.
                builder.appendElementStart("a", null, "text-decoration: underline", "href=\"" + getDownloadUrl(report.getFileName()) + "\"");
                builder.appendText(report.getFileName());
                builder.appendElementEnd("a");
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
                builder.appendElementEnd("table");
            }
        });
        cModel.columns().add(new JSTableColumnModel<JSReportData>(cModel, true, true, true, 130, false, "left")
        {
            @Override
            public String getId()
            {
                return "created";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder)
            {
                builder.appendText(Localization.getString("definition.created"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSReportData data, IHTMLJsContainerWidget container)
            {
                JSWorkReportData.JSReport report = data.getReport();
                // The report's creation timestamp is formatted as date and time.
                builder.appendText(JSSharedUtil.formatDateAndTime(report.getCreated()));
            }
        });
        tableModel = new JTreeModel<JSReportData>(new JTreeModelNode<JSReportData>(null, null, null, true, null, true, null, null));
        table = new JSTreeTable<JSReportData>(tableModel, null, cModel, false, false);
        table.setCssClass(css2().Table());
    }
    
    /**
     * A null failedJobId means success: the top area then shows a created message and a download
     * button. Otherwise it shows a failure message and a button that opens that job's log in a new
     * window. The form is replaced in both cases, and the table and bottom bar stay as they are.
     */
    private void showReport(final String fileName, final String failedJobId)
    {
        HTMLBuilder html = new HTMLBuilder();
        html.appendTable("5", "5", null, null);
        html.appendElementStart("tr", null, null, null);
        if (failedJobId == null)
        {
            html.appendElementStart("td", null, null, null);
            html.appendText(Localization.getString("dialog.createWorkReport.workReportCreated"));
            html.appendElementEnd("td");
            html.appendElementStart("td", null, null, null);
            JButton downloadButton = new JButton(Localization.getString("definition.download"), null, null, new IJSEventHandler()
            {
                public void handleEvent(Event event, Node target)
                {
                    handleDownload(fileName);
                }
            }, false, null);
            registerChild(downloadButton);
            downloadButton.render(html);
            html.appendElementEnd("td");
        }
        else
        {
            html.appendElementStart("td", null, null, null);
            html.appendText(Localization.getString("dialog.createWorkReport.workReportFailed"));
            html.appendElementEnd("td");
            html.appendElementStart("td", null, null, null);
            JButton logButton = new JButton(Localization.getString("dialog.createWorkReport.showLog"), null, null, new IJSEventHandler()
            {
                public void handleEvent(Event event, Node target)
                {
                    JSUtil.openInNewWindow(getJobLogUrl(failedJobId));
                }
            }, false, null);
            registerChild(logButton);
            logButton.render(html);
            html.appendElementEnd("td");
        }
        html.appendElementEnd("tr");
        html.appendElementEnd("table");
        topContainer.setHTMLContent(html.toString());
        container.setContent(composite);
    }
    
    /**
     * Reads every editor model. For this to work, dataLoaded and renderTop must already have run;
     * otherwise the models and rememberBox are null.
     */
    private void handleStartReport()
    {
        final String title = titleEditorModel.getData();
        final String fileName = fileNameEditorModel.getData();
        boolean overwrite = overwriteEditorModel.getData();
        JSDateOnly periodStart = startEditorModel.getData();
        JSDateOnly periodEnd = finishEditorModel.getData();
        
        // The scale id comes from the option stored as the selected combo item's data. It is sent
        // even when the timeline checkbox is off.
        final String timeScale = scaleCombo.getSelectedItem().getData().getId();
        List groupingOptions = groupingSelectorModel.getData();
        ArrayList<String> groupings = new ArrayList<String>();
        // Keeps only the ids of non-null options that are not flagged as removed. The same
        // filtered list is both saved and sent.
        for (Iterator i = groupingOptions.iterator(); i.hasNext();)
        {
            JSWorkReportData.JSOption option = (JSWorkReportData.JSOption)i.next();
            if (option != null && !option.isRemoved())
            {
                groupings.add(option.getId());
            }
        }
        
        // Settings are written under WORK_REPORT_CONFIG only when the box is checked, before the
        // report request is sent. The next dialog's dataLoaded reads them back.
        if (rememberBox.isChecked())
        {
            WorkReportSaveData saveData = new WorkReportSaveData();
            saveData.title = title;
            saveData.fileName = fileName;
            saveData.override = overwrite;
            saveData.periodStart = periodStart;
            saveData.periodFinnish = periodEnd;
            saveData.scale = scaleCombo.getSelectedItem().getData().getId();
            saveData.grouping = groupings;
            saveData.useQuery = useQueryEditorModel.getData();
            saveData.timeline = timelineEditorModel.getData();
            saveData.workRecordList = workRecordListEditorModel.getData();
            UICustomizationManager.setData(WORK_REPORT_CONFIG, saveData);
        }
        
        // For example, with the checkbox on and a query set through setWorkItemQuery, that query
        // is sent; with the checkbox off, an empty string is sent instead.
        String reportQuery = useQueryEditorModel.getData() ? query : "";
        JSWorkReportData.JSWorkReportConfiguration config = new JSWorkReportData.JSWorkReportConfiguration(title, reportQuery, timeScale, groupings, periodStart, periodEnd);
        config.includeTimeline = timelineEditorModel.getData();
        config.includeWorkRecordList = workRecordListEditorModel.getData();
        // The callback treats a null result as success: it shows the download button and
        // immediately starts the download. A non-null result is treated as the failed job's id and
        // leads to the log button.
        service.startWorkReport(scope, fileName, overwrite, config, new RPCWidgetCallback<String>(null, container, false)
        {
            @Override
            public void callback(String data)
            {
                String failedJobId = data;
                showReport(fileName, data);
                if (failedJobId == null)
                {
                    handleDownload(fileName);
                }
            }
        });
    }
    
    /**
     * Builds the link from the encoded file name plus either the project id or, when there is
     * none, the URI-encoded project group path. For example, "report.xls" in project P1 gives the
     * query "name=report.xls&project=P1". The project id is appended without encoding.
     */
    private String getDownloadUrl(String fileName)
    {
        // String.valueOf turns a null file name into the text "null", so the URL is always built.
        String url = "/cydevia/workreport?name=" + URL.encodeQueryString(String.valueOf(fileName));
        if (this.scope.getProjectId() != null)
        {
            url += "&project=" + scope.getProjectId();
        }
        else
        {
            url += "&path=" + JSContext.encodeURI(scope.getProjectGroupPath());
        }
        return url;
    }
    
    /**
     * Opens the download URL in the current window ("_self") rather than in a new one.
     */
    private void handleDownload(String fileName)
    {
        JSUtil.openInWindow(getDownloadUrl(fileName), "_self", null);
    }
    
    /**
     * Starting the report is the dialog's OK action, so all form values are read at the moment OK
     * is pressed.
     */
    @Override
    protected IJSCallback getOkCallBack()
    {
        return new IJSCallback()
        {
            public void callBack()
            {
                handleStartReport();
            }
        };
    }
    
    @Override
    protected IJSCallback getSaveCallBack()
    {
        return null;
    }
    
    @Override
    protected String getTitle()
    {
        return Localization.getString("dialog.createWorkReport");
    }
    
    @Override
    protected String getTitleImage()
    {
        return "/cydevia/ria/images/wizards/work_report_big.gif";
    }
    
    @Override
    protected boolean showCancelButton()
    {
        return true;
    }
    
    /**
     * Must be called before OK is pressed for the query restriction to take effect.
     */
    public void setWorkItemQuery(String query)
    {
        this.query = query;
    }
    
    /**
     * The job id is appended to the job report path without URL encoding.
     */
    private String getJobLogUrl(String jobId)
    {
        return "/cydevia/job-report?jobId=" + jobId;
    }
    
    /**
     * Class names resolved from WorkReportDialogPage.css and used for the border layout regions,
     * the table and the bottom buttons.
     */
    public static interface CSS extends CssResource
    {
        
        String Table();
        
        String Container();
        
        String Top();
        
        String Bottom();
        
        String Button();
        
    }
    
    protected interface CssBundle extends ClientBundle
    {
        @ClientBundle.Source("WorkReportDialogPage.css")
        CSS css();
    }
    
    /**
     * Created lazily by css2 and shared by all instances of this page.
     */
    private static CssBundle CSSB;
    
    /**
     * On the first call, creates the bundle and injects its stylesheet. Later calls reuse the same
     * bundle, so the styles are injected only once.
     */
    public static final CSS css2()
    {
        if (CSSB == null)
        {
            CSSB = GWT.<CssBundle> create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
}
