/*
 * Shows a large dialog that hosts a DiagramEditor frame, for creating a new diagram or editing an
 * existing one, and hands the result to the caller's okCallback. A static factory builds the
 * instance, and open() chooses create or edit by whether a Diagram was given. The container first
 * shows a progress panel; setProgress swaps it for the editor once the editor exists, which in
 * edit mode happens only after getDiagramData returns. Saving uploads the source and image
 * properties through the diagram RPC service, and each editor's state is stored per editor id
 * through UICustomizationManager for later dialogs.
 */
package com.cydevia.alm.ui.client.diagrams;

import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedDiagramDialog;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.ui.shared.diagrams.DiagramUploadData;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DiagramDialog implements SharedDiagramDialog {
    private Diagram diagram;
    private JSDiagramEditor editor;
    private ICallback<Diagram> okCallback;
    private ICallback<Diagram> cancelCallback;
    private DiagramEditor diagramEditor;
    /**
     * Set while an upload runs; it blocks a second save and any discard until callFinished clears
     * it.
     */
    private boolean saveInProgress;
    private RpcAwarePanel progressContainer;
    private VerticalPanel editorContainer;
    /**
     * Cleared by the discard callback after hiding, so getDialog then returns null.
     */
    private EasyDialog.Dialog dialog;
    private UiContext ctx;

    public static DiagramDialog openCreateDiagramDialog(@NotNull UiContext ctx, JSDiagramEditor editor, ICallback<Diagram> okCallback) {
        // The null diagram is what makes open() take the create path.
        return new DiagramDialog(null, editor, ctx, okCallback, null).open();
    }

    public static DiagramDialog openEditDiagramDialog(@NotNull UiContext ctx, Diagram diagram, ICallback<Diagram> okCallback,
            ICallback<Diagram> cancelCallback) {
        return new DiagramDialog(diagram, diagram.getDiagramEditor(), ctx, okCallback, cancelCallback).open();
    }

    private DiagramDialog(Diagram diagram, JSDiagramEditor editor, UiContext ctx,
            ICallback<Diagram> okCallback, ICallback<Diagram> cancelCallback) {
        this.diagram = diagram;
        this.editor = editor;
        this.ctx = ctx;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
    }

    public DiagramDialog open() {
        if (diagram == null) {
            openCreate();
        } else {
            openEdit();
        }
        return this;
    }

    private void openCreate() {
        createEditorContainer();
        // Create mode has no source yet, so the editor starts with a null diagram and the user's
        // last stored editor state, and it can be shown at once.
        createDiagramEditor(new DiagramData(null, loadUserData(editor)));
        setProgress(false);

        dialog = EasyDialog.customCompact();
        // The factory passes a null cancelCallback in create mode, so neither the cancel button
        // nor closing the window notifies the caller.
        dialog.title(Localization.getString("dialog.diagramEditor.title", editor.getLabel()))
                .widget(editorContainer)
                .buttonGreen(Localization.getString("dialog.diagramEditor.button.insert"), null, createSaveCallback(dialog, null, editor, okCallback), false)
                .button(Localization.getString("definition.cancel"), null, createDiscardCallback(dialog, cancelCallback, null), false)
                .onClose(createDiscardCallback(dialog, null, null), false);

        dialog.show();
    }

    private void openEdit() {
        createEditorContainer();

        dialog = EasyDialog.customCompact();
        dialog.title(Localization.getString("dialog.diagramEditor.title", editor.getLabel()))
                .widget(editorContainer)
                .buttonGreen(Localization.getString("dialog.diagramEditor.button.update"), null, createSaveCallback(dialog, diagram, editor, okCallback), false)
                .button(Localization.getString("definition.cancel"), null, createDiscardCallback(dialog, cancelCallback, diagram), false)
                .onClose(createDiscardCallback(dialog, cancelCallback, diagram), false);

        dialog.show();

        // The editor is built only when the data arrives; until then diagramEditor is null and the
        // save button does nothing.
        ctx.service().diagrams().service().getDiagramData(diagram.getDataAttachmentUrl(), new RPCCallback<DiagramData>() {
            @Override
            public void callback(DiagramData diagramData) {
                // A diagram saved without editor state falls back to the state last stored for
                // this editor.
                if (diagramData.getEditorState() == null) {
                    diagramData.setEditorState(loadUserData(editor));
                }

                createDiagramEditor(diagramData);
                setProgress(false);
            }
        });
    }

    private void createEditorContainer() {
        editorContainer = new VerticalPanel();

        final int padding = 6;
        // The container fills the browser window minus padding and room for the dialog chrome; a
        // 1280 by 800 window gives 1266 by 710 pixels.
        int width = Window.getClientWidth() - 2 * padding - 2;
        int height = Window.getClientHeight() - 2 * padding - 78;
        editorContainer.setPixelSize(width, height);

        progressContainer = new RpcAwarePanel();
        progressContainer.getElement().getStyle().setHeight(100, Style.Unit.PCT);
        editorContainer.add(progressContainer);
        // This runs before any editor exists, so setProgress only shows the progress panel and
        // skips the null editor.
        setProgress(true);
    }

    private void createDiagramEditor(DiagramData diagramData) {
        diagramEditor = new DiagramEditor(editor, diagramData);
        editorContainer.add(diagramEditor);
    }

    /**
     * Shows either the progress panel or the editor and collapses the other to a 1px cell, so the
     * visible one gets the full height; a null widget is skipped.
     */
    private void setProgress(boolean visible) {
        Widget showW, hideW;
        if (visible) {
            progressContainer.showProgress();
            showW = progressContainer;
            hideW = diagramEditor;
        } else {
            progressContainer.hideProgress();
            showW = diagramEditor;
            hideW = progressContainer;
        }

        if (showW != null) {
            showW.setVisible(true);
            editorContainer.setCellHeight(showW, "100%");
        }

        if (hideW != null) {
            hideW.setVisible(false);
            editorContainer.setCellHeight(hideW, "1px");
        }
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, String> loadUserData(JSDiagramEditor editor) {
        // Returns the stored value only when it is a LinkedHashMap, and null otherwise; callers
        // then pass null as the editor state.
        Object editorData = UICustomizationManager.getData(getUIDataKey(editor));
        if (editorData instanceof LinkedHashMap<?, ?>) {
            return ((LinkedHashMap<String, String>) editorData);
        }

        return null;
    }

    private static void saveUserData(JSDiagramEditor editor, LinkedHashMap<String, String> data) {
        UICustomizationManager.setData(getUIDataKey(editor), data);
    }

    private static String getUIDataKey(JSDiagramEditor editor) {
        // For an editor with id "uml" the key is "diagram.editor.uml", so every diagram of that
        // editor shares one stored state.
        return "diagram.editor." + editor.getId();
    }

    private IJSCallback createSaveCallback(final EasyDialog.Dialog dialog, final Diagram diagram, final JSDiagramEditor editor, final ICallback<Diagram> okCallback) {
        return new IJSCallback() {
            @Override
            public void callBack() {
                // Ignores clicks while an upload runs, and in edit mode before the editor has
                // loaded.
                if (saveInProgress || diagramEditor == null) {
                    return;
                }

                LinkedHashMap<String, String> editorState = diagramEditor.getStateData();
                // Editor state is stored before the upload starts, so it is kept whatever the
                // upload's outcome.
                saveUserData(editor, editorState);

                Map<String, String> diagramProperties = diagramEditor.getDiagramImageProperties();
                DiagramData data = new DiagramData(diagramEditor.getDiagramData(), editorState);

                saveInProgress = true;
                setProgress(true);

                ctx.service().diagrams().service().uploadDiagram(editor.getId(), data, diagramProperties, new RPCCallback<DiagramUploadData>() {
                    @Override
                    public void callback(DiagramUploadData diagramUploadData) {
                        Diagram diagramToSave = diagram;
                        if (diagramToSave == null) {
                            // A new diagram is named by createUniqueDiagramName from the current
                            // time.
                            diagramToSave = new Diagram(editor, createUniqueDiagramName());
                        }

                        // The uploaded files are only attached as temporary files here; the caller
                        // decides what happens to the diagram before the dialog hides.
                        diagramToSave.setImageTemporaryFile(diagramUploadData.imageTempFile);
                        diagramToSave.setDataTemporaryFile(diagramUploadData.dataTempFile);

                        okCallback.callback(diagramToSave);
                        dialog.hide();
                    }

                    @Override
                    protected void callFinished() {
                        // Restores the editor view and re-enables saving and discarding once the
                        // call ends.
                        setProgress(false);
                        saveInProgress = false;

                        dialog.setModal(false);
                        super.callFinished();
                    };
                });
            }
        };
    }

    private IJSCallback createDiscardCallback(final EasyDialog.Dialog dialog, final ICallback<Diagram> cancelCallback, final Diagram diagram) {
        return new IJSCallback() {
            @Override
            public void callBack() {
                if (dialog != null) {
                    // A discard during an upload is ignored, and the dialog stays open.
                    if (saveInProgress) {
                        return;
                    }

                    dialog.setModal(false);
                    // A modified editor needs the user's confirmation; declining returns before
                    // any callback and leaves the dialog open.
                    if (diagramEditor != null && diagramEditor.isModified()) {
                        if (!JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                            return;
                        }
                        dialog.hide();
                    } else {
                        dialog.hide();
                    }
                }

                // Reached when the user confirms or nothing changed; cancelCallback receives the
                // edited diagram, or null in create mode.
                DiagramDialog.this.dialog = null;
                if (cancelCallback != null) {
                    cancelCallback.callback(diagram);
                }
            }
        };
    }

    public EasyDialog.Dialog getDialog() {
        return dialog;
    }

    /**
     * The pattern yyyyMMdd-HHmm.ssSSS yields the date, hour and minute, then seconds and
     * milliseconds, so the names sort by creation time.
     */
    private static DateTimeFormat DATE_FORMAT = DateTimeFormat.getFormat("yyyyMMdd-HHmm.ssSSS");

    private static String createUniqueDiagramName() {
        return DATE_FORMAT.format(new Date());
    }
}
