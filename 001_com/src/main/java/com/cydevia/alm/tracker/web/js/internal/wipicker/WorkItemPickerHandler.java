/*
 * Shows a popup with a query panel above a result table for choosing work items, and reports the
 * choice through WorkItemPicker.IWorkItemCallback. open() builds a fresh window each time and
 * unregisters any previous one. Searches rerun the table with the panel's selected scope and
 * query, and selecting rows passes each work item to the callback and then closes the window.
 * close() reports null, closes the window and unregisters it.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPWorkItemPicker;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

/**
 * Popup window for picking a work item.
 */
public class WorkItemPickerHandler {

    private IScope scope;
    private Set<String> allowedTypes;
    private String workItemId;
    private WorkItemPicker.IWorkItemCallback callback;
    private JSPopupWindow window;

    /**
     * Opens without a scope, type filter or initial id.
     */
    public WorkItemPickerHandler(WorkItemPicker.IWorkItemCallback callback) {
        this(null, null, null, callback);
    }

    public WorkItemPickerHandler(IScope scope, Set<String> allowedTypes, String workItemId,
            WorkItemPicker.IWorkItemCallback callback) {
        this.scope = scope;
        this.allowedTypes = allowedTypes;
        this.workItemId = workItemId;
        this.callback = callback;
    }

    public void open() {
        // Reopening replaces the previous window; the old one is only unregistered from the
        // top-level window here.
        if (window != null) {
            unRegisterWindow();
        }

        window = new JSPopupWindow(Localization.getString("form.workItemPicker"));
        registerWindow();

        window.setWidth(900);
        window.setHeight(500);

        final QPWorkItemPicker panel = new QPWorkItemPicker();
        panel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        if (scope != null) {
            panel.setScope(scope);
        }
        // Allowed types and the initial id may be null when the short constructor was used.
        panel.setPickerParams(allowedTypes, workItemId);

        final PickerTable table = new PickerTable(false);
        // Each search gives the table the panel's current scope before loading the new query.
        panel.setSearchCallback(new IJSCallback() {
            @Override
            public void callBack() {
                table.setScope(panel.getSelectedScope());
                table.updateTable(panel.constructQuery());
            }
        });

        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<RowData>> nodes) {
                // The callback runs once for each selected node, so a multi-selection reports
                // several items before the window closes.
                for (JTreeModelNode<RowData> node : nodes) {
                    JSWorkItem wi = (JSWorkItem) node.getData().object;
                    callback.callback(wi);
                }
                window.close();
            }
        });

        // The scope is given to the table before the first query runs at the end of open().
        if (scope != null) {
            table.setScope(this.scope);
        }
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(panel, new BorderLayout.Data("top"));
        composite.addChild(table, new BorderLayout.Data("middle"));

        window.setContent(composite);
        window.show();

        // The first load runs after show, with the query built from the initial parameters.
        table.updateTable(panel.constructQuery());
    }

    private void registerWindow() {
        JWindow.getTopLevelWindow().registerChild(window);
    }

    private void unRegisterWindow() {
        JWindow.getTopLevelWindow().unRegisterChild(window);
    }

    public void close() {
        // Reports null so the owner can undo its modality change. The method needs a prior open(),
        // since window is null until then and again afterwards.
        callback.callback(null);

        window.close();
        unRegisterWindow();
        window = null;
    }

}
