/*
 * Exposes diagram support to shared UI code: the async diagram service, the available editors, and
 * dialogs for creating a diagram with a chosen editor or editing an existing one. Edit results
 * arrive through separate success and cancel callbacks.
 */
package com.cydevia.alm.ui.shared.diagrams;

import com.cydevia.alm.shared.widget.composite.SharedDiagramDialog;
import com.cydevia.alm.ui.client.diagrams.DiagramServiceAsync;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SharedDiagrams {

    @NotNull
    DiagramServiceAsync service();

    @NotNull
    List<JSDiagramEditor> editors();

    @NotNull
    SharedDiagramDialog createDialog(@NotNull JSDiagramEditor diagramEditor, @NotNull ICallback<Diagram> callback);

    @NotNull
    SharedDiagramDialog editDialog(
            @NotNull Diagram diagram,
            @NotNull ICallback<Diagram> onSuccessCallback,
            @NotNull ICallback<Diagram> onCancelCallback);

}
