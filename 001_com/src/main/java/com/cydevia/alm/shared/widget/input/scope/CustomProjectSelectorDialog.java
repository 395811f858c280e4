package com.cydevia.alm.shared.widget.input.scope;

import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorPage;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.ProjectTreeData;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the project tree as a dialog for the scope selector and sends the chosen node back into
 * that selector's combo. Selecting, cancelling and the close callback set by the selector all end
 * in the same callback, which restores the combo and unregisters the dialog. When the tree data
 * arrives, the selector's last real choice is preselected.
 */
class CustomProjectSelectorDialog extends Dialog<ProjectSelectorPage> {
    public CustomProjectSelectorDialog(final @NotNull SharedScopeSelector scopePicker, final @NotNull IJSCallback callback) {
        super(new ProjectSelectorPage(false) {
            @Override
            public void projectSelected() {
                // The callback runs even when nothing is selected in the tree, so the combo is
                // never left on the "select" entry.
                JTreeModelNode<ProjectTreeNode> selectedModelNode = projectTree.getSelectedNode();
                if (selectedModelNode != null) {
                    IScope scope = projectTree.toScope(selectedModelNode);
                    ProjectTreeNode selectedNode = selectedModelNode.getData();
                    if (selectedNode != null) {
                        scopePicker.selectItemInCombo(scopePicker.createComboItem(scope, selectedNode));
                    }

                }
                callback.callBack();
            }

            @Override
            public IJSCallback getCancelCallBack() {
                return callback;
            }

            @Override
            protected void dataLoaded(ProjectTreeData data) {
                super.dataLoaded(data);
                // Only an item that holds a real scope path is preselected, meaning neither the
                // "select" entry nor the "current" pseudo-item, whose ids are not paths. Any other
                // case clears the tree selection.
                if (scopePicker.lastSelectedItem != null && scopePicker.lastSelectedItem != scopePicker.select && scopePicker.lastSelectedItem != scopePicker.current) {
                    projectTree.select(new ScopeFactoryImpl().fromPath(scopePicker.lastSelectedItem.getId()));
                } else {
                    projectTree.clearSelection();
                }
            }
        }, scopePicker.context.localization().getString("dialog.openproject.selectProjectOrGroup"), true);
        // Fixed dialog size in pixels, plus a context help icon placed at the first icon slot.
        setWidth(575);
        setHeight(570);
        addIconAction(0, new ContextHelpIcon("portlet_ProjectSelector"));
    }
    
    
}
