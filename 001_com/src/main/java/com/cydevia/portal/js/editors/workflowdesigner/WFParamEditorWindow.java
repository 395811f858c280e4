/*
 * Shows, in a popup, a WFParamEditor for the parameters of one WFOperationInfo and keeps the
 * owning WFOperationEditor's model told of every change. The constructor builds the frame once: a
 * toolbar with a close button on top and a scroll pane holding the titled panel in the middle.
 * editOperation must then be called to fill and show it, and each call builds a new editor over
 * the operation's params list. Closing through the button runs checkLastOperation, which drops a
 * trailing parameter that never got a name.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFParamInfo;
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

public class WFParamEditorWindow extends JSPopupWindow {
    private WFOperationEditor operationEditor;
    private WFParamEditor editor;
    private JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("administration.workflow.panel.title.parameters"), true, null);
    /**
     * Set by editOperation so the close handler knows which operation to tidy; it is null before
     * the first call, in which case closing does no cleanup.
     */
    private WFOperationInfo lastOperationToEdit;
    
    public WFParamEditorWindow(WFOperationEditor aOperationEditor) {
        super("");
        
        operationEditor = aOperationEditor;
        
        JSToolbar toolbar = new JSToolbar();
        IJSEventHandler closeAction = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                close();
                checkLastOperation();
            }
        };
        
        ToolbarButton closeButton = new ToolbarButton(Localization.getString("definition.close"), null, null, closeAction, false); 
        toolbar.addControl(closeButton);

        HTMLScrollPane area = new HTMLScrollPane();
        HTMLComposite mainComposite = new HTMLComposite();
        mainComposite.setLayout(new JSBorderLayout(null, null));
        HTMLComposite contentComposite = new HTMLComposite();
        contentComposite.setLayout(new RowLayout(true, "2", null, null));
        area.setContent(contentComposite);
        mainComposite.addChild(toolbar, new BorderLayout.Data("top"));
        mainComposite.addChild(area, new BorderLayout.Data("middle"));
        contentComposite.addChild(panel, new RowLayout.Data());

        setWidth(750);
        setHeight(500);
        
        setContent(mainComposite);
    }

    protected void checkLastOperation() {
        if (lastOperationToEdit != null) {
            // Only the last parameter is checked: with params [a, b, unnamed] the unnamed one is
            // removed, leaving [a, b], while an unnamed parameter earlier in the list stays.
            WFParamInfo pi = lastOperationToEdit.params.get(lastOperationToEdit.params.size() - 1);
            if (pi.name == null)
                lastOperationToEdit.params.remove(pi);
            // Fired whether or not anything was removed, so the operation editor re-reads this
            // operation after each close through the button.
            operationEditor.getModel().fireElementChanged(lastOperationToEdit);
        }
    }
    
    public void editOperation(WFOperationInfo operationToEdit) {
        this.lastOperationToEdit = operationToEdit;
        setTitle(Localization.getString("administration.workflow.label.parameterFor") + Localization.getString("definition.colon") + " " + operationToEdit.name);
        // canModify is read afresh on each call, so the editor's read-only state follows the
        // operation editor's permission at the moment the window is opened.
        editor = new WFParamEditor(operationEditor.canModify());
        // The double cast only retypes the params list for createModel and does not copy it;
        // canModify feeds two of the model's flags.
        editor.createModel((List<IJSListItem>)(List<?>)operationToEdit.params, null, null, false, operationEditor.canModify(), operationEditor.canModify(), false);
        editor.setEditOnDemand(false);
        // All three list events are forwarded to the operation editor's model as
        // fireElementChanged with the parameter itself, whether it was added, changed or removed.
        editor.getModel().addListListener(new JSListEditorModel.ListListener() {
           public void elementAdded(IJSListItem element) {
            operationEditor.getModel().fireElementChanged(element);
           }
           
            public void elementChanged(IJSListItem element) {
                operationEditor.getModel().fireElementChanged(element);
            }

            public void elementRemoved(IJSListItem element) {
                operationEditor.getModel().fireElementChanged(element);
            }
        });
        panel.setContent(editor);
        show();
    }
}
