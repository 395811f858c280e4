/*
 * Turns print and export requests from a query table into server calls and dialogs. Printing asks
 * the work item RPC service for print data. It sends the table's scope and visible field ids, plus
 * the sorting string for flat tables, and hands the answer to the inherited print callback.
 * Exporting wraps the query in a WITreeQuery, tags it as a table or tree export and opens a new
 * export dialog registered as a child of the table.
 */
package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportDialog;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.js.viewers.AbstractActionDelegate;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;

public class QueryTableActionDelegate<T> extends AbstractActionDelegate {

    /**
     * RPC proxy made with GWT.create and passed through CydeviaRPCRB.setTo; every print request of
     * this delegate goes through it.
     */
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    private JSUIOQueryTable<T> table;
    private ExportDialog exportDialog;

    /**
     * @param table
     *            the table
     */
    public QueryTableActionDelegate(final JSUIOQueryTable<T> table) {
        super(table);
        this.table = table;
    }

    //======================================================[ Printing]====================================================
    public void printTrackerTableStyle(final String queryIn) {
        final RPCRegisteredCallback<String> callback = getPrintCallback();
        final ArrayList<String> fieldIds = table.getVisibleFieldIds();
        service.getTablePrintData(table.scope, queryIn, table.getSortingString(), fieldIds, callback);
    }

    public void printMultiEditStyle(WITreeQuery query, boolean outlineMode) {
        print(query, true, outlineMode);
    }

    public void printTrackerTreeStyle(final WITreeQuery query) {
        print(query, false, false);
    }

    /**
     * Multi-edit printing also sends the JSUtil browser flags and the outline flag; tree printing
     * sends only scope, query and field ids.
     */
    private void print(final WITreeQuery query, boolean multiEditStyle, boolean outlineMode) {
        final RPCRegisteredCallback<String> callback = getPrintCallback();
        final ArrayList<String> fieldIds = table.getVisibleFieldIds();
        if (multiEditStyle) {
            service.getMultieditPrintData(table.scope, query, fieldIds, JSUtil.isMSIE, JSUtil.browserVersion, outlineMode, callback);
        } else {
            service.getTreePrintData(table.scope, query, fieldIds, callback);
        }
    }

    //======================================================[ Exporting ] =================================================
    public void export(final String queryIn) {
        // A plain query string has no hierarchy, so the wrapper is marked flat and given the
        // table's current sorting string.
        final WITreeQuery wrapper = new WITreeQuery(); // empty hierarchy
        wrapper.query = queryIn;
        wrapper.sorting = table.getSortingString();
        wrapper.flat = true;
        export(wrapper, JSExporter.EXPORT_TYPE_TABLE);
    }

    public void export(final WITreeQuery query) {
        export(query, JSExporter.EXPORT_TYPE_TREE);
    }

    private void export(final WITreeQuery query, final String exportType) {
        ensureExportDialog();
        exportDialog.getPage().setFilter(query);
        exportDialog.getPage().setExportType(exportType);
        exportDialog.show();
    }

    /**
     * A new dialog is built for every export. The previous one is unregistered from the table
     * first, so only the latest stays registered as its child.
     */
    private void ensureExportDialog() {
        if (exportDialog != null) {
            table.unRegisterChild(exportDialog);
        }
        exportDialog = new ExportDialog();
        exportDialog.getPage().setTargetTable(table.getTable());
        table.registerChild(exportDialog);
    }

}
