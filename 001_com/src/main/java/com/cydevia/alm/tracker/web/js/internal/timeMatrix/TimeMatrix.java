/*
 * Provides an editable grid of time spent, with one row per loaded work item and one column per
 * displayed day, plus right-hand row totals, bottom day totals and a grand total. update asks the
 * work item service for the matrix data. dataLoaded then stores the work items, the stored
 * per-cell durations, the working-day flags and the per-item configurations, and rebuilds the row
 * and column nodes, so the matrix draws each cell through renderCell. Typing a value into a cell
 * and leaving it turns the typed total into a pending work record that holds only the difference
 * from the stored duration; the record is kept on the work item under the day id, and the details
 * dialog edits that same record. Save sends the modified items and reloads, revert drops every
 * pending record, and refresh reloads after asking whether to discard pending edits. setDateRange
 * and setScope must be called before update, because loading, rendering and saving all read them.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarUtils;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTimeMatrixWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TimeMatrixData;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSAbstractDate;
import com.cydevia.reina.web.js.util.JSDateRange;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrix;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrixRowColModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Widget that owns the matrix, its two total panels and the toolbar. Its editor-widget side
 * reports pending records as unsaved changes and asks before they are discarded.
 */
public class TimeMatrix extends HTMLJsContainerWidget implements IEditorWidget {
    
    /**
     * Created lazily by css(), so the stylesheet is built and injected only on the first call.
     */
    private static CssBundle CSSB;
    
    /**
     * Matrix and total panels share one row/column model, so they always show the same items and
     * days.
     */
    private JSMatrix<JSTimeMatrixWorkItem, JSMatrixDay> matrix;
    private RightTotalTimeMatrixPanel<JSTimeMatrixWorkItem, JSMatrixDay> rightTotalPanel;
    private BottomTotalTimeMatrixPanel<JSTimeMatrixWorkItem, JSMatrixDay> bottomTotalPanel;
    private JSMatrixRowColModel<JSTimeMatrixWorkItem, JSMatrixDay> model;
    
    /**
     * Save and revert are enabled only while pending records exist; see updateToolBarButtons.
     */
    private ToolbarButton saveButton;
    private ToolbarButton revertButton;
    private ToolbarButton refreshButton;
    
    /**
     * Its start date seeds the first column, and its normalized start and end dates are sent on
     * every load. It must be set before update is called.
     */
    private JSDateRange dateRange;
    /**
     * Maps a work item URI to that row's total for the range. It is filled while row totals render
     * and summed into the grand total.
     */
    private Map totalSumMap;
    /** list of durations at scope of date range */
    private ArrayList<Duration[]> cellDurations;
    
    /**
     * Receives status HTML after each load, and null when a load starts.
     */
    private JSUIOQueryTable.Listener listener;
    private ITableAndQP.ISelectionCallback selectionCallback;
    
    private JSToolbar toolbar;
    private HTMLComposite composite;
    private ProgressWindow progressWindow;
    
    private IScope scope;
    private String query;
    /**
     * Blur and focus handlers, registered once on this widget and passed to every rendered cell
     * input.
     */
    private List<HandlerReference> matrixCellHandlers;
    private JSBooleanEditor updateTimesEditor;
    /**
     * One flag per displayed day, in date order. The size of this list decides how many columns
     * are built.
     */
    private List<Boolean> isWorkDayList;
    
    /**
     * Day and item lists in column and row order. They also serve as the index sources for
     * cellDurations.
     */
    private List<JSMatrixDay> days;
    private List<JSTimeMatrixWorkItem> workItems;
    
    /**
     * Filters of the last successful load; refresh and save reuse them.
     */
    protected boolean showOnlyItemsWithWorkRecords;
    protected boolean showOnlyMyWorkRecords;
    /**
     * Day count of the loaded range, sent with each save.
     */
    protected int numberOfDays;
    
    /**
     * Cell focused most recently. It decides which input is highlighted as current and which
     * pending record the details dialog edits.
     */
    protected JSTimeMatrixWorkItem activeWI;
    protected JSMatrixDay activeDay;
    
    /**
     * Enabled once a cell has been focused, because the dialog needs a current cell.
     */
    private JButton editDetailsButton;
    private Dialog detailsDialog;
    
    /**
     * Creates the resource bundle on the first call and injects its stylesheet; later calls only
     * return the same CSS resource.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("TimeMatrix.css")
        CSS css();
    }
    
    public interface CSS extends CssResource {
        String RightRowHeaderStyle();
        
        String ColHeaderStyle();
        
        String MatrixClosedCell();
        
        String MatrixClosedWeekendCell();
        
        String MatrixCell();
        
        String ContainerCell();
        
        String MatrixCellActual();
    }

    /**
     * Keyed by project id and work item id joined with '###', as built in getConfig. The whole map
     * is replaced on every load.
     */
    public Map<String, JSWorkRecordsConfig> projectConfigs = new HashMap<String, JSWorkRecordsConfig> ();
    
    /**
     * Maps a cell's position id to the DOM id of the input rendered for that cell, so the input
     * can be found again after rendering.
     */
    private Map<String, String> dataToInput = new HashMap<String, String>();
    /**
     * Type and comment kept from the details dialog when its remember option is set. They are
     * copied into each new pending record and cleared on every load.
     */
    public JSEnumOption rememberedType;
    public String rememberedComment;
    
    private final WorkItemDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<WorkItemDataService> create(WorkItemDataService.class));
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public TimeMatrix() {
        
        totalSumMap = new HashMap();
        
        // Both axes are trees with an empty root whose children are replaced on each load: row
        // nodes hold work items and column nodes hold days.
        JTreeModelNode<JSTimeMatrixWorkItem> rowRoot = new JTreeModelNode<JSTimeMatrixWorkItem>("", "", "", true, null, true, null, null);
        JTreeModel<JSTimeMatrixWorkItem> rowModel = new JTreeModel<JSTimeMatrixWorkItem>(rowRoot);
        JTreeModelNode<JSMatrixDay> colRoot = new JTreeModelNode<JSMatrixDay>("", "", "", true, null, true, null, null);
        JTreeModel<JSMatrixDay> colModel = new JTreeModel<JSMatrixDay>(colRoot);
        
        model = new JSMatrixRowColModel<JSTimeMatrixWorkItem, JSMatrixDay>(rowModel, colModel) {
            @Override
            public void renderRowHeader(IHTMLJsBuilder builder, JTreeModelNode<JSTimeMatrixWorkItem> rowNode) {
                renderRowHeader(builder, rowNode, 0);
            }

            // The root, which has no work item, renders nothing. Other rows show the item's id,
            // title and icon, unwrapped and without a link.
            @Override
            public void renderRowHeader(@NotNull IHTMLJsBuilder builder, @NotNull JTreeModelNode<JSTimeMatrixWorkItem> rowNode, int level) {
                if (rowNode.getData() != null) {
                    JSWorkItem wi = rowNode.getData();
                    wi.idTitleIconRenderer(builder).withLink(false).noWrap(true).render();
                }
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder, JTreeModelNode<JSMatrixDay> columnNode) {
                // Renders two stacked lines: the short weekday name from CalendarUtils, then the
                // day and month joined with dots.
                JSMatrixDay data = columnNode.getData();
                if (data != null) {
                    JSAbstractDate.NormalizedDate nDate = data.getNormalizedDate();
                    builder.appendElementStart("div", null, null, null);
                    builder.appendText(CalendarUtils.DAY_NAMES_SHORT[nDate.getWeekDay()]);
                    builder.appendElementEnd("div");
                    builder.appendElementStart("div", null, null, null);
                    builder.appendText(nDate.getDay() + "." + nDate.getMonth() + ".");
                    builder.appendElementEnd("div");
                }
            }
            
            @Override
            public void renderCellContent(IHTMLJsBuilder builder, JTreeModelNode<JSTimeMatrixWorkItem> rowNode, JTreeModelNode<JSMatrixDay> columnNode) {
                TimeMatrix.this.renderCell(builder, rowNode.getData(), columnNode.getData());
            }
        };
        
        model.addListener(new JSMatrixRowColModel.IListener<JSTimeMatrixWorkItem, JSMatrixDay>() {
            
            @Override
            public void cellChanged(JTreeModelNode<JSTimeMatrixWorkItem> row, JTreeModelNode<JSMatrixDay> col) {
            }
            
            // Reports the clicked row's work item URI as the selection. A null node is ignored,
            // and setSelectionCallback must have been called before any row header can be clicked.
            @Override
            public void headerRowClicked(JTreeModelNode<JSTimeMatrixWorkItem> node) {
                if (node == null) {
                    return;
                }
                Set<String> uris = new HashSet<String>();
                uris.add(node.getData().getUri());
                selectionCallback.instancesSelected(uris);
            }
            
            @Override
            public void headerColClicked(JTreeModelNode<JSMatrixDay> node) {
            }
            
            @Override
            public void cellClicked(JTreeModelNode<JSTimeMatrixWorkItem> row, JTreeModelNode<JSMatrixDay> col) {
            }
        });
        
        // The row header width and column header height set here are passed to the total panels
        // below, so these sizes must be set before the panels are built.
        matrix = new JSMatrix<JSTimeMatrixWorkItem, JSMatrixDay>(model, css().ContainerCell(), false);
        matrix.setColumnHeaderCss(css().ColHeaderStyle());
        matrix.setRowHeaderCss(JSMatrix.css().RowHeader());
        matrix.setColHeadersHeight(30);
        matrix.setRowHeadersWidth(120);
        
        // The right panel shows each row's total for the range, and the bottom panel shows each
        // day's total over all rows.
        rightTotalPanel = new RightTotalTimeMatrixPanel<JSTimeMatrixWorkItem, JSMatrixDay>(model, css().RightRowHeaderStyle(), matrix.getColHeadersHeight()) {
            @Override
            public void renderCell(IHTMLJsBuilder builder, JTreeModelNode<JSTimeMatrixWorkItem> columnNode) {
                renderRightTotalCell(builder, columnNode.getData());
            }
        };
        
        bottomTotalPanel = new BottomTotalTimeMatrixPanel<JSTimeMatrixWorkItem, JSMatrixDay>(model, css().ColHeaderStyle(), matrix.getRowHeadersWidth()) {
            @Override
            public void renderCell(IHTMLJsBuilder builder, JTreeModelNode<JSMatrixDay> columnNode) {
                renderBottomTotalCell(builder, columnNode.getData());
            }
        };
        
        // Keeps the total panels aligned with the matrix. Horizontal scrolling moves the bottom
        // totals; vertical scrolling and height changes move the right totals; a resized row
        // header widens the bottom panel's header.
        matrix.addListener(new JSMatrix.IListener() {
            
            @Override
            public void rowHeaderResized(int size) {
                bottomTotalPanel.setHeaderWidth(size);
            }
            
            @Override
            public void scroll(int scrollTop, int scrollLeft) {
                bottomTotalPanel.setScrollLeft(scrollLeft);
                rightTotalPanel.setScrollTop(scrollTop);
            }
            
            @Override
            public void heightChanged(int bodySize, int headerSize) {
                rightTotalPanel.setHeight(bodySize, headerSize);
            }
        });
        
        createToolbar();
        
        // Layout: the toolbar on top; below it the matrix with the day totals underneath, and the
        // 60px row-total column on the right.
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed"));
        registerChild(composite);
        composite.addChild(toolbar, new BorderLayout.Data("top"));
        HTMLComposite center = new HTMLComposite();
        center.setLayout(new JSBorderLayout(null, null));
        
        center.addChild(matrix, new BorderLayout.Data("middle"));
        center.addChild(bottomTotalPanel, new BorderLayout.Data("bottom"));
        
        HTMLComposite matrixComposite = new HTMLComposite();
        matrixComposite.setLayout(new JSBorderLayout(null, null));
        matrixComposite.addChild(center, new BorderLayout.Data("middle", null, null));
        matrixComposite.addChild(rightTotalPanel, new BorderLayout.Data("right", null, "width:60px"));
        
        composite.addChild(matrixComposite, new BorderLayout.Data("middle", null, null));
        
        // The blur handler applies the typed value. The focus handler marks the cell as current
        // and may open the details dialog when the item's configuration requires a comment or a
        // type.
        matrixCellHandlers = new ArrayList<HandlerReference>();
        matrixCellHandlers.add(registerEventHandler("blur", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                updateWITimeRecordsSingle(target);
            }
        }, false));
        
        matrixCellHandlers.add(registerEventHandler("focus", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                setActiveEditor(target);
                updateWITimeRecords(target);
            }
        }, false));
    }
    
    /**
     * Moves keyboard focus back into the current cell's input, if that cell still has one.
     */
    public void focusEditor() {
        InputElement input = getInput(activeWI, activeDay);
        if (input != null) {
            input.focus();
            input.focus();
        }
    }
    
    /**
     * Resolves the target node to its row and column, moves the highlight class from the previous
     * current input to the new one, records the new current cell and enables the details button. A
     * null target is ignored.
     */
    protected void setActiveEditor(final Node target) {
        if (target == null) {
            return;
        }
        matrix.handleCellAction(target, new JSMatrix.CellAction<JSTimeMatrixWorkItem, JSMatrixDay>() {
            @Override
            public void handleAction(JTreeModelNode<JSTimeMatrixWorkItem> rowNode, JTreeModelNode<JSMatrixDay> colNode) {
                InputElement oldInput = getInput(activeWI, activeDay);
                if (oldInput != null) {
                    oldInput.setClassName(css().MatrixCell());
                }
                activeWI = rowNode.getData();
                activeDay = colNode.getData();
                InputElement newInput = getInput(activeWI, activeDay);
                if (newInput != null) {
                    newInput.setClassName(css().MatrixCellActual());
                }
                editDetailsButton.setEnabled(true);
            }
        });
    }
    
    /**
     * Applies the details dialog's values to the current cell's pending record. Unlike typing in
     * the cell, timeSpent here is the amount added on top of the stored duration: with 2h stored,
     * entering 1 keeps a 1h record and the cell shows 3h. A zero amount removes the pending
     * record. Returns false when the time is rejected, and true otherwise, including when there is
     * no current cell.
     */
    protected boolean updateDetails(JSEnumOption type, String comment, String timeSpent, boolean remember) {
        // Remembering stores the type and comment for later new records; not remembering clears
        // any earlier ones.
        if (remember) {
            rememberedType = type;
            rememberedComment = comment;
        } else {
            rememberedType = null;
            rememberedComment = null;
        }
        JSWorkRecord workRecord = getWorkRecord(activeWI, activeDay);
        if (workRecord != null) {
            workRecord.setType(type);
            workRecord.setComment(comment);
            
            // A bare number such as 2 becomes 2h before validation.
            String transformedSpentTime = transformSpentTime(timeSpent);
            
            if (!Duration.isValidDuration(transformedSpentTime, true)) {
                // Rejects text that is still not a valid duration after the digit-only conversion.
                JSSharedUtil.alert(Localization.getString("form.timesheet.message.invalidValue", getExamplesStr()));
                return false;
            }
            
            Duration newDuration = null;
            try {
                newDuration = new Duration(transformedSpentTime);
            } catch (Exception e) {
                JSSharedUtil.alert(Localization.getString("form.matrix.message.cannotCreateDurationObject") + Localization.getString("definition.colon") + " " + e);
                return false;
            }
            
            // A cell with no stored time counts as zero.
            Duration originalDuration = getOriginalWorkRecordTotalTime(activeWI, activeDay);
            if (originalDuration == null) {
                try {
                    originalDuration = new Duration("0h", true);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            
            Duration zeroDuration = null;
            try {
                zeroDuration = new Duration("0h");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // A zero amount drops the pending record, so the cell returns to its stored value.
            if (newDuration.equals(zeroDuration)) {
                activeWI.removeNewWorkRecord(activeDay.getDayId());
            } else {
                // Rejects an amount that would take a non-zero stored total below zero; for
                // example, -3h entered on 2h stored gives a negative sum.
                if (!originalDuration.isZero() && originalDuration.add(newDuration).isNegative()) {
                    JSSharedUtil.alert(Localization.getString("form.matrix.alertTimeDecreased"));
                    return false;
                }
                // The record is stored only once its duration is valid, so a rejected entry leaves
                // no pending record behind.
                activeWI.putNewWorkRecord(activeDay.getDayId(), workRecord);
                workRecord.setTimeSpent(newDuration);
                updateToolBarButtons();
            }
            // Re-renders the cell in both branches, so it shows the stored time plus any pending
            // time.
            refreshCell(activeWI, activeDay);
        }
        return true;
    }
    
    /**
     * Sample inputs for the invalid-value message, chosen to match whether durations use decimal
     * hours.
     */
    private static String getExamplesStr() {
        if (Duration.useDecimalHoursDurationFormat) {
            return "1, 1h, 3.5";
        }
        return "1, 1h, 3 1/2h";
    }
    
    /**
     * Returns the item's pending record for the day. If there is none, returns a fresh record for
     * the current user and that date, marked as added and prefilled with remembered values. A
     * fresh record is not attached to the item until putNewWorkRecord is called. Returns null when
     * either argument is null.
     */
    private JSWorkRecord getWorkRecord(JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        if (wi == null || day == null) {
            return null;
        }
        JSWorkRecord record = null;
        if (wi.getNewWorkRecord(day.getDayId()) == null) {
            record = new JSWorkRecord();
            record.setUser(NavigationControler.getInstance().getCurrentUser());
            record.setDate(new JSDateOnly(day.getNormalizedDate()));
            record.setAdded(true);
            tryFillRememberedValues(record);
        } else {
            record = wi.getNewWorkRecord(day.getDayId());
        }
        return record;
    }
    
    /**
     * Copies the remembered comment, and the remembered type when an option with the same id
     * exists in the configuration of the current item (activeWI). The type object is therefore
     * taken from that configuration, not reused from the remembered one.
     */
    private void tryFillRememberedValues(JSWorkRecord record) {
        if (activeWI != null) {
            if (rememberedType != null) {
                JSWorkRecordsConfig config = getConfig(activeWI);
                for (Object element : config.typeEnumerations) {
                    JSEnumOption type = (JSEnumOption) element;
                    if (rememberedType.id.equals(type.id)) {
                        record.setType(type);
                    }
                }
            }
            if (rememberedComment != null) {
                record.setComment(rememberedComment);
            }
        }
    }
    
    /**
     * Enables save and revert only while at least one row holds pending records.
     */
    private void updateToolBarButtons() {
        List<JSTimeMatrixWorkItem> modifiedObjects = new ArrayList<JSTimeMatrixWorkItem>();
        for (JSTimeMatrixWorkItem wi : workItems) {
            if (wi.isModified()) {
                modifiedObjects.add(wi.getForSave(updateTimesEditor.getModel().getData()));
            }
        }
        
        boolean modified = isModified();
        saveButton.setEnabled(modified);
        revertButton.setEnabled(modified);
    }
    
    /**
     * Searches the row tree for any node whose work item reports a modification. The root has no
     * data and is passed over by the null check.
     */
    private boolean isModified() {
        JTreeModelNode.ISelector<JSTimeMatrixWorkItem> modificationSelector = new JTreeModelNode.ISelector<JSTimeMatrixWorkItem>() {
            @Override
            public boolean select(JTreeModelNode<JSTimeMatrixWorkItem> node) {
                if (node.getData() != null && node.getData().isModified()) {
                    return true;
                }
                return false;
            }
        };
        if (model.getRowModel().getRootNode().find(modificationSelector) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the save, revert, refresh and details buttons. Then it adds a checkbox, on by
     * default, whose value each modified item receives through getForSave when it is saved.
     */
    private void createToolbar() {
        toolbar = new JSToolbar();
        registerChild(toolbar);
        
        saveButton = new ToolbarButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleSave();
            }
        }, true);
        toolbar.addControl(saveButton);
        
        revertButton = new ToolbarButton(Localization.getString("definition.revert"), "/cydevia/ria/images/actions/revert.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleRevert();
            }
        }, true);
        toolbar.addControl(revertButton);
        
        refreshButton = new ToolbarButton(Localization.getString("definition.refresh"), "/cydevia/ria/images/actions/refresh.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleRefresh();
            }
        }, false);
        toolbar.addControl(refreshButton);
        
        editDetailsButton = new ToolbarButton(Localization.getString("form.timesheet.newWorkRecordInfo"), "/cydevia/ria/images/actions/info.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleEditDetails();
            }
        }, true);
        toolbar.addControl(editDetailsButton);
        
        updateTimesEditor = new JSBooleanEditor();
        updateTimesEditor.createModel(Boolean.valueOf(true), null, null, false, false, false, false);
        updateTimesEditor.setEditOnDemand(false);
        toolbar.addWidget(updateTimesEditor);
        
        toolbar.addWidget(new HTMLStyledTextWidget(Localization.getString("form.timesheet.updateTimeSpentAndRemainingEstimate"), CssFonts.css().basic()));
    }
    
    /**
     * Replaces any earlier dialog with a new one that edits the current cell's pending record,
     * which may still be null. activeWI and activeDay must be set, as they are once a cell has
     * been focused.
     */
    protected void handleEditDetails() {
        if (detailsDialog != null) {
            unRegisterChild(detailsDialog);
        }
        EditDetailsPage page = new EditDetailsPage(getConfig(activeWI), activeWI.getNewWorkRecord(activeDay.getDayId()), this);
        
        detailsDialog = new Dialog<EditDetailsPage>(page, Localization.getString("dialog.newWorkRecordInfo"), true);
        detailsDialog.setWidth(446);
        registerChild(detailsDialog);
        detailsDialog.show();
    }
    
    /**
     * Does nothing while the details dialog is open. Otherwise it collects each modified item in
     * its save form and, after a confirmation that shows their count, sends them. When no item is
     * modified, no dialog appears.
     */
    private void handleSave() {
        
        if (detailsDialog != null && detailsDialog.isShown()) {
            return;
        }
        
        final ArrayList<JSTimeMatrixWorkItem> modifiedObjects = new ArrayList<JSTimeMatrixWorkItem>();
        for (JSTimeMatrixWorkItem wi : workItems) {
            if (wi.isModified()) {
                modifiedObjects.add(wi.getForSave(updateTimesEditor.getModel().getData()));
            }
        }
        if (modifiedObjects.size() > 0) {
            ConfirmDialog.confirm(Localization.getString("form.message.save.confirm.title"), Localization.getString("form.matrix.save", modifiedObjects.size() + ""),
                    Localization.getString("form.message.save.confirm.button"), "formSaveDialog", new IJSCallback() {
                        @Override
                        public void callBack() {
                            saveData(modifiedObjects);
                        }
                    });
        }
        
    }
    
    /**
     * Sends the modified items together with the URIs of all loaded items, the range start and
     * numberOfDays, so the reply can rebuild the same matrix. The progress window is created on
     * first use. Replies that arrive after this widget has left its parents are ignored.
     */
    private void saveData(ArrayList<JSTimeMatrixWorkItem> modifiedObjects) {
        if (progressWindow == null) {
            progressWindow = new ProgressWindow();
            registerChild(progressWindow);
        }
        progressWindow.startProgress();
        
        ArrayList<String> loadItemsUris = new ArrayList<String>();
        for (JSTimeMatrixWorkItem wi : workItems) {
            loadItemsUris.add(wi.getUri());
        }
        
        String role = NavigationControler.getInstance().getCurrentContext().getRole();
        service.saveTimeMatrix(modifiedObjects, loadItemsUris, new JSDateOnly(dateRange.getNormalizedStartDate()), numberOfDays, showOnlyMyWorkRecords, role, new RPCCallback<TimeMatrixData>() {
            @Override
            public boolean handleError(Throwable error) {
                if (!isRegisteredWithParents()) {
                    return false;
                }
                progressWindow.displayError(error);
                return true;
            }
            
            @Override
            public void callback(TimeMatrixData data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                progressWindow.stopProgress(Localization.getString("form.message.save.ok"));
                updateAfterSave(data);
            }
        });
    }
    
    /**
     * After confirmation, closes the details dialog, drops every pending record and re-renders
     * each cell that had one.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void handleRevert() {
        if (JSSharedUtil.confirm(Localization.getString("form.matrix.confirm.reventChanges"), true)) {
            if (detailsDialog != null) {
                detailsDialog.close();
            }
            List<JTreeModelNode<JSMatrixDay>> colNodes = model.getColumnModel().getRootNode().getChildren();
            
            for (JSTimeMatrixWorkItem wi : workItems) {
                if (wi.isModified()) {
                    // The day ids are copied before clearNewWorkRecords, so they are still
                    // available to find the cells to refresh afterwards.
                    ArrayList newWorkRecordDays = new ArrayList();
                    newWorkRecordDays.addAll(wi.getNewWorkRecordDays());
                    wi.clearNewWorkRecords();
                    for (Object element2 : newWorkRecordDays) {
                        String dayId = (String) element2;
                        for (Object element : colNodes) {
                            JTreeModelNode<JSMatrixDay> cNode = (JTreeModelNode) element;
                            // Columns are matched to the dropped records by day id.
                            if (cNode.getData().getDayId().equals(dayId)) {
                                refreshCell(wi, cNode.getData());
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows the data returned by the save, then reloads with the stored query and filters and
     * updates the toolbar state.
     */
    private void updateAfterSave(TimeMatrixData data) {
        dataLoaded(data);
        handleRefresh();
        updateToolBarButtons();
    }
    
    /**
     * Reloads unless pending records exist and the user declines to discard them; in that case
     * only the toolbar state is refreshed.
     */
    protected void handleRefresh() {
        if (isModified() && !JSSharedUtil.confirm(Localization.getString("form.matrix.confirm.refreshTime"), true)) {
            updateToolBarButtons();
        } else {
            if (detailsDialog != null) {
                detailsDialog.close();
            }
            update(query, showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords);
        }
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void update(String query, boolean showOnlyItemsWithWorkRecords, boolean showOnlyMyWorkRecords) {
        model.getRowModel().getRootNode().setChildren(new ArrayList());
        model.getColumnModel().getRootNode().setChildren(new ArrayList());
        fireListener(null);
        update2(query, showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords, false);
    }
    
    /**
     * Loads the matrix for the current range. Reply status 1 asks the user to confirm the reported
     * item and day counts, then repeats the same request with displayAnyway set. Status 2 is shown
     * as an alert and ends the load. The query and filters are stored only after a successful
     * load, so refresh and save reuse the settings that are actually shown.
     */
    private void update2(final String query, final boolean showOnlyItemsWithWorkRecords, final boolean showOnlyMyWorkRecords, final boolean displayAnyway) {
        String role = NavigationControler.getInstance().getCurrentContext().getRole();
        service.loadMatrixData(scope, query, new JSDateOnly(dateRange.getNormalizedStartDate()), new JSDateOnly(dateRange.getNormalizedEndDate()), showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords,
                displayAnyway, role, new RPCCallback<TimeMatrixData>() {
                    @Override
                    public void callback(TimeMatrixData data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        
                        if (data.itemNumberStatus == 1) {
                            if (JSSharedUtil.confirm(Localization.getString("form.timesheet.manyItemsSelected", data.numberOfWorkItems + "", data.numberOfDays + ""), true)) {
                                update2(query, showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords, true);
                            }
                            return;
                        } else if (data.itemNumberStatus == 2) {
                            JSSharedUtil.alert(Localization.getString("form.matrix.imposibleManyItemsSelectedMatrix", data.numberOfWorkItems + "", data.numberOfDays + ""));
                            return;
                        }
                        
                        TimeMatrix.this.query = query;
                        TimeMatrix.this.showOnlyItemsWithWorkRecords = showOnlyItemsWithWorkRecords;
                        TimeMatrix.this.showOnlyMyWorkRecords = showOnlyMyWorkRecords;
                        // numberOfDays is taken from the range here and is later sent with each
                        // save.
                        TimeMatrix.this.numberOfDays = dateRange.getActualMaxNumDays();
                        dataLoaded(data);
                        updateToolBarButtons();
                    }
                });
    }
    
    /**
     * Returns null when the load returned no configuration for that item.
     */
    public JSWorkRecordsConfig getConfig(JSTimeMatrixWorkItem wi) {
        return projectConfigs.get(wi.getProject().getId() + "###" + wi.getId());
    }
    
    /**
     * Replaces all loaded state from the reply: row totals, work items, durations, day flags and
     * configurations. It also drops the remembered type and comment. An empty item list or day
     * list marks the model empty and resets the grand total. The method ends by reporting the row
     * count to the listener.
     */
    private void dataLoaded(TimeMatrixData data) {
        totalSumMap.clear();
        
        if (data.workItems.size() == 0 || data.workDays.size() == 0) {
            model.setEmpty(true);
            renderTotalSumOfTime();
        } else {
            model.setEmpty(false);
        }
        
        workItems = new ArrayList<JSTimeMatrixWorkItem>();
        workItems.addAll(data.workItems);
        
        isWorkDayList = data.workDays;
        cellDurations = data.durations;
        rememberedComment = null;
        rememberedType = null;
        
        projectConfigs.clear();
        projectConfigs.putAll(data.projectConfigs);
        
        Date start = new Date();
        
        createModel(workItems);
        // Logs, in milliseconds, how long building the row and column nodes took.
        Logger.info("TimeMatrix render spend: " + (new Date().getTime() - start.getTime()));
        
        HTMLBuilder builder = new HTMLBuilder();
        
        // The row count shown as status is the number of row nodes just built.
        int size = model.getRowModel().getRootNode().getChildren().size();
        
        JSUIOQueryTable.appendCountStatusHTML(builder, size);
        
        fireListener(builder.toString());
    }
    
    /**
     * The listener receives status HTML, or null to clear the status.
     */
    protected void fireListener(String htmlText) {
        if (listener != null) {
            listener.resultChanged(htmlText, false);
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void createModel(List<JSTimeMatrixWorkItem> workItems) {
        List<JTreeModelNode<JSTimeMatrixWorkItem>> rowNodes = new ArrayList<JTreeModelNode<JSTimeMatrixWorkItem>>();
        for (JSTimeMatrixWorkItem wi : workItems) {
            rowNodes.add(new JTreeModelNode(wi.getUri(), "", "", true, null, true, wi, null));
        }
        model.getRowModel().getRootNode().setChildren(rowNodes);
        
        List<JTreeModelNode<JSMatrixDay>> colNodes = new ArrayList<JTreeModelNode<JSMatrixDay>>();
        JSDateOnly dateIterator = dateRange.getStartDate().myClone();
        int position = 0;
        days = new ArrayList<JSMatrixDay>();
        for (int i = 0; i < isWorkDayList.size(); i++) {
            JSAbstractDate.NormalizedDate nDate = dateIterator.getNormalizedDate().myClone();
            JSMatrixDay day = new JSMatrixDay();
            day.setNormalizedDate(nDate);
            day.setCellLabelPart(" <-> " + CalendarUtils.DAY_NAMES_SHORT[nDate.getWeekDay()] + " " + nDate.getDay() + "." + nDate.getMonth() + "." + "  "
                    + Localization.getString("form.timesheet.message.examplesOfUsage") + Localization.getString("definition.colon") + " 1, 1h, 2 3/4h");
            
            // position always equals i, so each day is paired with its own flag.
            day.setWorkingDay(isWorkDayList.get(position));
            position++;
            colNodes.add(new JTreeModelNode(day.getNormalizedDate().getDay() + "", "", "", true, null, true, day, null));
            days.add(day);
            dateIterator.addDays(1);
        }
        model.getColumnModel().getRootNode().setChildren(colNodes);
    }
    
    /**
     * Shows the stored duration plus any pending amount, normalized; a pending record on an empty
     * cell is added to zero. Items whose work records are read-only, and dates the item reports as
     * closed, render as plain text. All other cells render as inputs whose ids are recorded for
     * later lookup.
     */
    private void renderCell(IHTMLJsBuilder builder, JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        if (wi == null || day == null) {
            return;
        }
        Duration result = getOriginalWorkRecordTotalTime(wi, day);
        
        // A pending record marks the cell as modified and turns its text blue.
        boolean wasModified = wi.getNewWorkRecord(day.getDayId()) != null;
        if (wasModified) {
            if (result == null) {
                try {
                    result = new Duration("0h", true);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            result = result.add(wi.getNewWorkRecord(day.getDayId()).getTimeSpent());
        }
        
        String title = wi.getLabel() + day.getCellLabelPart();
        if (result != null) {
            result = result.normalize();
        }
        if (wi.isReadOnly("workRecords")) {
            // Closed cells use one class on working days and another on non-working days.
            String clazz = day.isWorkingDay() ? css().MatrixClosedCell() : css().MatrixClosedWeekendCell();
            builder.appendElementStart("div", clazz.toString(), null, null);
            if (result != null) {
                builder.appendText(result.toString());
            }
            builder.appendHTML("</div>");
        } else if (wi.isWorkRecordClosedDate(new JSDateOnly(day.getNormalizedDate()))) {
            String clazz = day.isWorkingDay() ? css().MatrixClosedCell() : css().MatrixClosedWeekendCell();
            // The tooltip names the item's lock date.
            String message = Localization.getString("form.workitem.message.workRecordsLocked", wi.lockWorkRecordsDate.toString());
            builder.appendElementStart("div", clazz.toString(), null, "title=\"" + HTMLBuilder.escapeForAttribute2(message) + "\"");
            if (result != null) {
                builder.appendText(result.toString());
            }
            builder.appendHTML("</div>");
        } else {
            // The current cell gets the highlight class, so the highlight survives re-rendering.
            String positionId = getPositionId(wi, day);
            String actualPositionId = getPositionId(activeWI, activeDay);
            boolean actual = false;
            if (positionId.equals(actualPositionId)) {
                actual = true;
            }
            String inputId = null;
            // Non-working days use a grey background and a different appendInput form that passes
            // no title.
            if (day.isWorkingDay()) {
                inputId = builder.appendInput(null, "text", actual ? css().MatrixCellActual() : css().MatrixCell(), wasModified ? "color: #0000FF;" : null, result == null ? null : result.toString(), title, null, null,
                        true, null, matrixCellHandlers);
            } else {
                inputId = builder.appendInput(null, "text", actual ? css().MatrixCellActual() : css().MatrixCell(), wasModified ? "color: #0000FF;background-color: #EEEEEE;" : "background-color: #EEEEEE;",
                        result == null ? null : result.toString(), false, false, 0, true, null, matrixCellHandlers);
            }
            // Recorded after every input render, so a re-render replaces the id stored for that
            // position.
            dataToInput.put(positionId, inputId);
        }
    }
    
    /**
     * Builds the key shared by dataToInput and the highlight check: the item id, a space, then
     * day, month and year joined without separators. Returns null when either argument is null.
     */
    private String getPositionId(JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        if (wi == null || day == null) {
            return null;
        }
        JSAbstractDate.NormalizedDate nDate = day.getNormalizedDate();
        return wi.getId() + " " + nDate.getDay() + nDate.getMonth() + nDate.getYear();
    }
    
    /**
     * Finds the rendered input for a cell through the id recorded in renderCell. Returns null when
     * no element has that id.
     */
    private InputElement getInput(JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        String positionId = getPositionId(wi, day);
        return (InputElement) Document.get().getElementById(dataToInput.get(positionId));
    }
    
    /**
     * Totals one day over all rows, adding each item's stored duration and pending amount. The
     * result is written as stacked lines.
     */
    @SuppressWarnings("deprecation")
    private void renderBottomTotalCell(IHTMLJsBuilder builder, JSMatrixDay day) {
        Duration totalTime = new Duration();
        
        List<JTreeModelNode<JSTimeMatrixWorkItem>> rowNodes = model.getRowModel().getRootNode().getChildren();
        for (JTreeModelNode<JSTimeMatrixWorkItem> rNode : rowNodes) {
            Duration cellDuration = getOriginalWorkRecordTotalTime(rNode.getData(), day);
            if (cellDuration != null) {
                totalTime = totalTime.add(cellDuration);
            }
            JSWorkRecord newJSWR = rNode.getData().getNewWorkRecord(day.getDayId());
            if (newJSWR != null) {
                totalTime = totalTime.add(newJSWR.getTimeSpent());
            }
        }
        writeTotalTime(totalTime, builder, true);
    }
    
    /**
     * Totals one row over the range: every stored work record dated from the range start to the
     * range end inclusive, plus all of the item's pending amounts. The row total is stored in
     * totalSumMap, and the grand total is rebuilt each time a row total renders. A row with no
     * work record list shows '-' and adds nothing to the map.
     */
    @SuppressWarnings("deprecation")
    private void renderRightTotalCell(IHTMLJsBuilder builder, JSTimeMatrixWorkItem wi) {
        Duration totalTime = new Duration();
        
        List workRecords = (List) wi.getValue("workRecords");
        
        if (workRecords != null) {
            Iterator iter = workRecords.iterator();
            
            JSWorkRecord record;
            while (iter.hasNext()) {
                record = (JSWorkRecord) iter.next();
                // Records without a date, or dated outside the range, are skipped.
                if (record.getDate() == null || record.getDate().compareTo(dateRange.getStartDate()) < 0 || record.getDate().compareTo(dateRange.getEndDate()) > 0) {
                    continue;
                }
                totalTime = totalTime.add(record.getTimeSpent());
            }
            totalTime = totalTime.add(wi.getNewWorkRecordsTime());
            totalSumMap.put(wi.getUri(), totalTime);
        }
        
        writeTotalTime(totalTime, builder, false);
        
        renderTotalSumOfTime();
    }
    
    /**
     * Sums every stored row total and passes the result to the right panel as stacked lines.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void renderTotalSumOfTime() {
        Duration totalDuration = new Duration();
        Iterator i = totalSumMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pairs = (Map.Entry) i.next();
            totalDuration = totalDuration.add((Duration) pairs.getValue());
        }
        IHTMLBuilder builder = new HTMLBuilder();
        writeTotalTime(totalDuration, builder, true);
        rightTotalPanel.seTotalSumOfTime(builder.toString());
    }
    
    /**
     * A zero duration prints '-'. Otherwise the normalized duration prints on one line, or, when
     * multiline is set, each space-separated part of its text goes into its own div, so a two-part
     * value stacks on two lines.
     */
    private void writeTotalTime(Duration totalTime, IHTMLBuilder builder, boolean multiline) {
        if (totalTime.isZero()) {
            builder.appendText("-");
        } else {
            totalTime = totalTime.normalize();
            if (multiline) {
                String[] t = totalTime.toString().split(" ");
                for (String element : t) {
                    builder.appendElementStart("div", null, null, null);
                    builder.appendText(element);
                    builder.appendElementEnd("div");
                }
                return;
            }
            builder.appendText(totalTime.toString());
        }
    }
    
    /**
     * Resolves the focused input to its row and column and passes them to handleRequiredData. A
     * null target is ignored.
     */
    private void updateWITimeRecords(final Node target) {
        if (target == null) {
            return;
        }
        matrix.handleCellAction(target, new JSMatrix.CellAction<JSTimeMatrixWorkItem, JSMatrixDay>() {
            @Override
            public void handleAction(JTreeModelNode<JSTimeMatrixWorkItem> rowNode, JTreeModelNode<JSMatrixDay> colNode) {
                handleRequiredData(target, rowNode, colNode);
            }
        });
        
    }
    
    /**
     * Applies the typed value unless the item's configuration requires both a comment and a type;
     * in that case the blur does not apply the value.
     */
    private void updateWITimeRecordsSingle(final Node target) {
        if (target == null) {
            return;
        }
        matrix.handleCellAction(target, new JSMatrix.CellAction<JSTimeMatrixWorkItem, JSMatrixDay>() {
            @Override
            public void handleAction(JTreeModelNode<JSTimeMatrixWorkItem> rowNode, JTreeModelNode<JSMatrixDay> colNode) {
                JSWorkRecordsConfig config = getConfig(rowNode.getData());
                if (config == null || !config.commentRequired || !config.typeRequired) {
                    updateWITimeRecords(rowNode.getData(), colNode.getData(), ((InputElement) target).getValue());
                }
            }
        });
    }
    
    /**
     * Appends 'h' when the text is not a valid duration under the check with false but consists
     * only of digits, so 7 becomes 7h. Any other text is returned unchanged.
     */
    private String transformSpentTime(String spentTime) {
        if (!Duration.isValidDuration(spentTime, false)) {
            boolean valid = true;
            for (int i = 0; i < spentTime.length(); i++) {
                char digit = spentTime.charAt(i);
                try {
                    Integer.parseInt(digit + "");
                } catch (NumberFormatException e) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                return spentTime + "h";
            }
            return spentTime;
        }
        return spentTime;
    }
    
    /**
     * Treats the typed text as the cell's new total. If it equals the stored total, the pending
     * record is removed. If it is below a non-zero stored total, it is rejected with an alert.
     * Otherwise the pending record holds the difference: with 2h stored, typing 5 gives 5h and a
     * 3h pending record. The cell is re-rendered in every case, which also restores its text after
     * a rejected entry.
     */
    private void updateWITimeRecords(JSTimeMatrixWorkItem wi, JSMatrixDay day, String spentTime) {
        String transformedSpentTime = transformSpentTime(spentTime);
        
        if (Duration.isValidDuration(transformedSpentTime, true)) {
            Duration newDuration = null;
            try {
                newDuration = new Duration(transformedSpentTime);
            } catch (Exception e) {
                JSSharedUtil.alert(Localization.getString("form.matrix.message.cannotCreateDurationObject") + Localization.getString("definition.colon") + " " + e);
                return;
            }
            Duration originalDuration = getOriginalWorkRecordTotalTime(wi, day);
            if (originalDuration == null) {
                try {
                    originalDuration = new Duration("0h", true);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            if (newDuration.equals(originalDuration)) {
                wi.removeNewWorkRecord(day.getDayId());
                updateToolBarButtons();
            } else {
                if (!originalDuration.isZero() && newDuration.sub(originalDuration).isNegative()) {
                    JSSharedUtil.alert(Localization.getString("form.matrix.alertTimeDecreased"));
                } else {
                    JSWorkRecord record = getWorkRecord(wi, day);
                    // The stored amount is the normalized difference between the typed total and
                    // the stored total.
                    record.setTimeSpent(newDuration.sub(originalDuration).normalize());
                    wi.putNewWorkRecord(day.getDayId(), record);
                    updateToolBarButtons();
                }
            }
        } else {
            JSSharedUtil.alert(Localization.getString("form.timesheet.message.invalidValue", getExamplesStr()));
        }
        refreshCell(wi, day);
    }
    
    /**
     * Fires a change for the row with the item's URI and the column that holds this exact day
     * object. Days are matched by identity, so day must come from the current days list.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void refreshCell(JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        List<JTreeModelNode<JSTimeMatrixWorkItem>> rowNodes = model.getRowModel().getRootNode().getChildren();
        List<JTreeModelNode<JSMatrixDay>> colNodes = model.getColumnModel().getRootNode().getChildren();
        for (JTreeModelNode<JSTimeMatrixWorkItem> rNode : rowNodes) {
            if (rNode.getData().getUri().equals(wi.getUri())) {
                for (Object element : colNodes) {
                    JTreeModelNode<JSMatrixDay> cNode = (JTreeModelNode) element;
                    if (cNode.getData() == day) {
                        model.fireCellChanged(rNode, cNode);
                    }
                }
            }
        }
    }
    
    /**
     * Looks up the stored duration by the item's index in workItems and the day's index in days,
     * so both must belong to the current load.
     */
    private Duration getOriginalWorkRecordTotalTime(JSTimeMatrixWorkItem wi, JSMatrixDay day) {
        return cellDurations.get(workItems.indexOf(wi))[days.indexOf(day)];
    }
    
    /**
     * Returns true when nothing is pending, or when the user agrees to discard the pending
     * records.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (areThereUnsavedChanges()) {
            if (!JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean areThereUnsavedChanges() {
        return isModified();
    }
    
    /**
     * The listener is called at the start and end of every load.
     */
    public void setListener(JSUIOQueryTable.Listener listener) {
        this.listener = listener;
    }
    
    public void setScope(IScope scope) {
        this.scope = scope;
    }
    
    /**
     * Read on every load, save and row-total render; a new range takes effect on the next update.
     */
    public void setDateRange(JSDateRange dateRange) {
        this.dateRange = dateRange;
    }
    
    public void setSelectionCallback(ITableAndQP.ISelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }
    
    /**
     * Opens the details dialog for the cell just focused when the item has a configuration that
     * requires a comment or a type and the cell has no pending record yet.
     */
    private void handleRequiredData(final Node target, JTreeModelNode<JSTimeMatrixWorkItem> rowNode, JTreeModelNode<JSMatrixDay> colNode) {
        JSWorkRecordsConfig config = getConfig(rowNode.getData());
        
        if (config != null) {
            if (rowNode.getData().getNewWorkRecord(colNode.getData().getDayId()) == null) {
                if (config.commentRequired || config.typeRequired) {
                    handleEditDetails();
                    
                }
            }
        }
    }
    
    @SuppressWarnings("unused")
    private boolean areRequiredFieldsFilled(JSWorkRecordsConfig data, JSTimeMatrixWorkItem timeMatrixWorkItem, JSMatrixDay matrixDay) {
        JSWorkRecord workRecord = timeMatrixWorkItem.getNewWorkRecord(matrixDay.getDayId());
        if (workRecord == null) {
            return true;
        } else {
            
            if (!data.commentRequired && !data.typeRequired) {
                return true;
            }
            
            // if both true
            if (data.commentRequired && data.typeRequired) {
                if (workRecord.getComment() != null && workRecord.getComment().trim().length() > 0 && workRecord.getType() != null) {
                    return true;
                }
                return false;
            }
            if (data.commentRequired && !data.typeRequired) {
                if (workRecord.getComment() != null && workRecord.getComment().trim().length() > 0) {
                    return true;
                }
                return false;
            }
            
            if (!data.commentRequired && data.typeRequired) {
                if (workRecord.getType() != null) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns true when a type or comment is remembered for new records.
     */
    public boolean areValuesSavedForActualWI() {
        if (rememberedType != null || rememberedComment != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only when a current item exists and carries a live document URL.
     */
    public boolean isLiveDoc() {
        if (activeWI != null) {
            if (activeWI.liveDocURL != null) {
                return true;
            }
            return false;
        }
        return false;
    }
}
