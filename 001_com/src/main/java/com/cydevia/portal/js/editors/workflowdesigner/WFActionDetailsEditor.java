/*
 * Shows a popup in which the condition and function lists of one workflow action are edited, and
 * reports every change to the action list editor that opened it. The constructor builds the window
 * once: a toolbar with a close button on top, and a scroll area below holding the conditions panel
 * above the functions panel. Each editAction call binds both lists of the given action to new
 * operation editors and shows the window. Closing runs checkLastAction, which drops a trailing
 * unnamed entry from each list and then notifies the parent model.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class WFActionDetailsEditor extends JSPopupWindow {
    /**
     * Owner of the action list model; every edit and the final cleanup are reported through its
     * model as an element change.
     */
    private WFActionsEditor actionsEditor;
    private JSPreviewPanel panelConditions = new JSPreviewPanel(Localization.getString("administration.workflow.title.conditions"), true, null);
    private JSPreviewPanel panelFunctions = new JSPreviewPanel(Localization.getString("administration.workflow.title.functions"), true, null);
    private HTMLScrollPane area;
    /**
     * Action whose lists are currently bound to the panels, so the close handler and the list
     * listener both act on the most recently opened action.
     */
    private WFActionInfo lastActionToEdit;
    private WorkflowData workflowData;

    @SuppressWarnings("hiding")
    public WFActionDetailsEditor(WFActionsEditor actionsEditor, WorkflowData workflowData) {
        // The panels are stacked in a vertical row layout inside a scroll pane, so long lists
        // scroll below the fixed top toolbar.
        super(Localization.getString("administration.workflow.title.details"));
        this.actionsEditor = actionsEditor;
        this.workflowData = workflowData;
        JSToolbar aBar = new JSToolbar();
        aBar.setCssClass(JSToolbar.css().CssNoBackground());
        ToolbarButton closeButton = new ToolbarButton(Localization.getString("definition.close"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // The window is closed before the cleanup runs, so the parent row refreshes only
                // after the popup is gone.
                WFActionDetailsEditor.this.close();
                checkLastAction();
            }
        }, false);
        aBar.addControl(closeButton);
        this.area = new HTMLScrollPane();
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        HTMLComposite composite2 = new HTMLComposite();
        composite2.setLayout(new RowLayout(true, "2", null, null));
        area.setContent(composite2);
        composite.addChild(aBar, new BorderLayout.Data("top"));
        composite.addChild(area, new BorderLayout.Data("middle"));
        composite2.addChild(this.panelConditions, new RowLayout.Data());
        composite2.addChild(this.panelFunctions, new RowLayout.Data());
        setWidth(460);
        setHeight(410);
        setContent(composite);
    }

    /**
     * Removes only the last entry of each list, and only if its name is null, which clears a row
     * that was added but never given an operation. An unnamed entry earlier in a list is kept. The
     * parent is notified even when nothing was removed.
     */
    protected void checkLastAction() {
        if (this.lastActionToEdit != null) {
            if (lastActionToEdit.conditions != null && !lastActionToEdit.conditions.isEmpty()) {
                WFOperationInfo con = lastActionToEdit.conditions.get(lastActionToEdit.conditions.size() - 1);
                if (con.name == null) {
                    lastActionToEdit.conditions.remove(con);
                }
            }
            if (lastActionToEdit.functions != null && !lastActionToEdit.functions.isEmpty()) {
                WFOperationInfo fce = lastActionToEdit.functions.get(lastActionToEdit.functions.size() - 1);
                if (fce.name == null) {
                    lastActionToEdit.functions.remove(fce);
                }
            }
            actionsEditor.getModel().fireElementChanged(lastActionToEdit);
        }
    }

    public void editAction(final WFActionInfo actionToEdit) {
        this.lastActionToEdit = actionToEdit;
        // The title becomes the localized prefix, a colon and the action label.
        setTitle(Localization.getString("administration.workflow.title.detailsForAction") + Localization.getString("definition.colon") + " " + actionToEdit.label);
        // The listener forwards add, change and remove events from either list. It reads the
        // lastActionToEdit field, not the parameter, so it always reports the action currently
        // shown.
        JSListEditorModel.ListListener listener = new JSListEditorModel.ListListener() {
            @Override
            public void elementAdded(IJSListItem element) {
                actionsEditor.getModel().fireElementChanged(lastActionToEdit);
            }

            @Override
            public void elementChanged(IJSListItem element) {
                actionsEditor.getModel().fireElementChanged(lastActionToEdit);
            }

            @Override
            public void elementRemoved(IJSListItem element) {
                actionsEditor.getModel().fireElementChanged(lastActionToEdit);
            }
        };
        WFOperationEditor conditionsEditor = new WFOperationEditor(true, workflowData.conditions, workflowData.canModify);
        // The editor gets the action's own conditions list through a raw cast, so edits change the
        // action directly and no copy is written back. Editing is allowed only when the workflow
        // can be modified.
        conditionsEditor.createModel((List<IJSListItem>) (List) actionToEdit.conditions, null, null, false, workflowData.canModify, workflowData.canModify, false);
        conditionsEditor.setEditOnDemand(false);
        WFOperationEditor functionsEditor = new WFOperationEditor(false, workflowData.functions, workflowData.canModify);
        functionsEditor.createModel((List<IJSListItem>) (List) actionToEdit.functions, null, null, false, workflowData.canModify, workflowData.canModify, false);
        functionsEditor.setEditOnDemand(false);
        conditionsEditor.getModel().addListListener(listener);
        functionsEditor.getModel().addListListener(listener);
        // Replacing the panel content drops the editors from the previous call, so each call shows
        // exactly one action's lists.
        this.panelConditions.setContent(conditionsEditor);
        this.panelFunctions.setContent(functionsEditor);
        show();
    }
}
