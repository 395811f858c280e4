/*
 * A toolbar popup button with two menu items: a ReqIF export of the selected documents and a
 * work-item export through a dialog. The ReqIF item starts disabled. setDocumentsSelected rebuilds
 * it, enabling it only when no disabled reason was given and documents are selected. The ReqIF
 * export reads the selection from the shared tree model, keeps module nodes only, and passes their
 * ids and names to the workbench with the project and space ids.
 */
package com.cydevia.alm.tracker.web.js.internal.wiki;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportModulesDialog;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportButton extends ToolbarPopupButton {

    @NotNull
    private final String projectId;
    @NotNull
    private final String spaceId;
    @Nullable
    private final String disabledReason;
    @NotNull
    private final JTreeModel<WikiIndexDataNode> tableModel;

    /**
     * Keeps the last dialog opened so that it can be unregistered before a new one replaces it.
     */
    private ExportModulesDialog exportModulesDialog;

    public ExportButton(@NotNull final String projectId, @NotNull final String spaceId,
            @NotNull JTreeModel<WikiIndexDataNode> tableModel,
            @Nullable final String disabledReason) {
        super(Localization.getString("definition.export"), null, Localization.getString("definition.export"), null, null); //$NON-NLS-1$ //$NON-NLS-2$
        this.projectId = projectId;
        this.spaceId = spaceId;
        this.tableModel = tableModel;
        this.disabledReason = disabledReason;
        // No selection is assumed at construction, so the ReqIF item is disabled until
        // setDocumentsSelected(true) is called.
        setItems(Arrays.<IContextMenuItem> asList(createReqIfItem(false), createExportItem()));
    }

    private IContextMenuItem createExportItem() {
        IContextMenuItem exportWorkItems = new ContextMenuItem(Localization.getString("form.documentsAndWiki.button.exportWorkItems"), "/cydevia/ria/images/actions/export_module.gif", null, //$NON-NLS-1$ //$NON-NLS-2$
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        exportDocuments();
                    }
                });
        return exportWorkItems;
    }

    private ContextMenuItem createReqIfItem(boolean documentSelected) {
        // A disabled reason always wins as the tooltip. Without one, a selection gives no tooltip
        // and no selection gives the "no documents" message. For example, reason null and
        // documentSelected false yields the no-documents tooltip.
        String toolTip = disabledReason == null ? (documentSelected ? null : Localization.getString("form.documentsAndWiki.button.noDocumentsForExport")) : disabledReason; //$NON-NLS-1$
        ContextMenuItem exportToReqIf = new ContextMenuItem(Localization.getString("form.documentsAndWiki.button.exportToReqIf"), "/cydevia/ria/images/actions/export_reqif.png", toolTip,//$NON-NLS-1$ //$NON-NLS-2$
                new IJSEventHandler() {

                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        exportToReqIf();
                    }
                });
        // Enabled only when both conditions hold: no disabled reason and at least one document
        // selected.
        exportToReqIf.setDisabled(disabledReason != null || !documentSelected);
        return exportToReqIf;
    }

    /**
     * Unregistering the previous dialog first means at most one export dialog is registered as a
     * child at a time.
     */
    private void exportDocuments() {
        if (exportModulesDialog != null) {
            unRegisterChild(exportModulesDialog);
        }
        exportModulesDialog = new ExportModulesDialog(true, spaceId);
        registerChild(exportModulesDialog);
        exportModulesDialog.show();
    }

    /**
     * LinkedHashMap keeps the selection order. Nodes that are not modules are skipped, a repeated
     * id keeps its first position but takes the later name, and an empty result makes no export
     * call.
     */
    private void exportToReqIf() {
        Set<JTreeModelNode<WikiIndexDataNode>> selectedNodes = tableModel.getSelectedNodes();
        Map<String, String> documents = new LinkedHashMap<String, String>();
        for (JTreeModelNode<WikiIndexDataNode> selectedNode : selectedNodes) {
            if (selectedNode.getData().isModule) {
                documents.put(selectedNode.getData().id, selectedNode.getData().name);
            }
        }
        if (!documents.isEmpty()) {
            Workbench.getInstance().exportReqIfDocument(projectId, spaceId, documents);
        }
    }

    /**
     * When a disabled reason exists the menu is left as the constructor built it, since the item
     * would stay disabled anyway.
     */
    public void setDocumentsSelected(final boolean documentsSelected) {
        if (disabledReason == null) {
            setItems(Arrays.<IContextMenuItem> asList(createReqIfItem(documentsSelected), createExportItem()));
        }
    }
}
