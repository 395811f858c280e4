/*
 * Supplies the client-side diagram features to shared UI code through SharedDiagrams: an RPC proxy
 * for the diagram service, the list of available editors, and dialogs for creating or editing a
 * diagram. The UiContext given at construction is passed to every dialog, and each dialog opens as
 * soon as it is built.
 */
package com.cydevia.alm.ui.client.diagrams;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedDiagramDialog;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.alm.ui.shared.diagrams.SharedDiagrams;
import com.cydevia.portal.internal.shared.navigation.InitData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClientDiagrams implements SharedDiagrams {

    private final @NotNull UiContext ctx;

    public ClientDiagrams(@NotNull UiContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public @NotNull DiagramServiceAsync service() {
        // Creates a new RPC proxy on every call and configures it through CydeviaRPCRB.setTo
        // before returning it.
        return (DiagramServiceAsync) CydeviaRPCRB.setTo(GWT.create(DiagramService.class));
    }

    @Override
    public @NotNull List<JSDiagramEditor> editors() {
        // Returns the editor list held by the InitData singleton, not a copy made here.
        return InitData.getInstance().diagramEditors;
    }

    @Override
    public @NotNull SharedDiagramDialog createDialog(@NotNull JSDiagramEditor editor, @NotNull ICallback<Diagram> okCallback) {
        return DiagramDialog.openCreateDiagramDialog(ctx, editor, okCallback);
    }

    @Override
    public @NotNull SharedDiagramDialog editDialog(@NotNull Diagram diagram, @NotNull ICallback<Diagram> okCallback, @NotNull ICallback<Diagram> cancelCallback) {
        // Edit mode reads the editor from the diagram itself and loads the diagram's data
        // asynchronously after the dialog shows.
        return DiagramDialog.openEditDiagramDialog(ctx, diagram, okCallback, cancelCallback);
    }
}
