/*
 * Connects the UI's diagram dialogs to the rich-text editor: insert opens a create dialog and,
 * when a diagram comes back, stores its data and image files as attachments and inserts an img
 * whose src is the image attachment's URL; update reopens an existing diagram and rewrites that
 * img's src. Editing first asks the editor's lock provider for a lock, except when the diagram's
 * data attachment URL ends in "tmp", where the edit dialog opens directly. Every DOM change runs
 * as an RteCommand on the editor's undo stack, and every inserted or updated img gets a fresh
 * data-lastmodified timestamp.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.DateUtils;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteDiagramActionProvider implements DiagramActionProvider {

    @NotNull
    private final RichTextEditor editor;
    @NotNull
    private SharedRpcPopupPanel rpcPanel;

    public RteDiagramActionProvider(@NotNull RichTextEditor editor) {
        this.editor = editor;
        // Built once with the localized loading message and handed to the lock provider on every
        // lock request made by update.
        this.rpcPanel = editor.getUiContext().create().composite().rpcPopupPanel(editor.getUiContext().localization().getString("definition.loadingBig"));
    }

    @Override
    public void insert(@NotNull JSDiagramEditor diagramEditor) {
        this.editor.getUiContext().service().diagrams().createDialog(diagramEditor, new ICallback<Diagram>() {
            @Override
            public void callback(Diagram diagram) {
                final String dataAttachmentFileName = diagram.getDataAttachmentFileName();
                final String imageAttachmentFileName = diagram.getImageAttachmentFileName();
                final AttachmentsManager manager = RteDiagramActionProvider.this.editor.getPrimaryAttachmentsManager();
                // New diagrams go to the primary attachments manager; when it is null, the dialog
                // result is dropped and no image is inserted.
                if (manager != null) {
                    // The data file is stored first and its returned URL is ignored; only the
                    // image attachment's URL becomes the img src.
                    manager.addAttachment(dataAttachmentFileName, null, diagram.getDataTemporaryFile());
                    final String url = manager.addAttachment(imageAttachmentFileName, null, diagram.getImageTemporaryFile());
                    insertImage(url);
                }
            }
        });
    }

    protected void insertImage(@NotNull final String url) {
        // Runs inside the editor's event context so the command can reach its body and current
        // selection, and focuses the editor before pushing the command.
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull final RteEventContext context) {
                editor.focus();
                editor.getUndoStack().execute(new RteCommand() {
                    @Nullable
                    @Override
                    public HtmlRange execute() {
                        HtmlElement img = context.getBody().createNewElement().<HtmlElement>img();
                        img.setAttribute("src", url);
                        img.setAttribute("data-lastmodified", DateUtils.currentTimestamp());
                        // Inserts at the current selection, then moves the selection to just after
                        // the image; the command itself returns null rather than a range.
                        context.getSelection().execute().insertNode(img);
                        context.setSelection(HtmlRange.createAfterNode(img));
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public void update(@NotNull final HtmlElement image, @NotNull final Diagram diagram) {
        // A data attachment URL ending in "tmp" skips locking entirely and goes straight to the
        // edit dialog.
        if(diagram.getDataAttachmentUrl().endsWith("tmp")) {
            editDiagram(image, diagram);
            return;
        }
        editor.getLockProvider().acquireLock(diagram,  rpcPanel, new ICallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                // Only a true lock result opens the editor; otherwise the image stays as it is.
                if (result) {
                    editDiagram(image, diagram);
                }
            }
        });
    }

    private void editDiagram(@NotNull final HtmlElement image, @NotNull final Diagram diagram) {
        editor.getUiContext().service().diagrams().editDialog(
            diagram,
            new ICallback<Diagram>() {
                @Override
                public void callback(Diagram diagram) {
                    // The manager is looked up by the diagram's container reference, unlike
                    // insert, which uses the primary manager; when no manager is found, the
                    // attachments and the image stay unchanged.
                    AttachmentsManager manager = editor.getAttachmentManagers().get(diagram.getContainerReference());
                    if (manager != null) {
                        // Existing attachments are replaced by URL with the new temporary files,
                        // and the image attachment's returned URL becomes the new src.
                        manager.updateAttachment(diagram.getDataAttachmentUrl(), diagram.getDataAttachmentFileName(), null, diagram.getDataTemporaryFile());
                        String url = manager.updateAttachment(diagram.getImageAttachmentUrl(), diagram.getImageAttachmentFileName(), null, diagram.getImageTemporaryFile());
                        updateImage(image, url);
                    }
                }
            },
            new ICallback<Diagram>(){
                @Override
                public void callback(Diagram arg) {
                    // Releases the lock on the diagram passed to editDiagram, not on the
                    // callback's argument.
                    editor.getLockProvider().releaseLock(diagram);
                }
            });
    }

    /**
     * Changes only the existing element's src and timestamp, as one undoable command, without
     * moving the selection.
     */
    protected void updateImage(@NotNull final HtmlElement image, @NotNull final String imageUrl) {
        editor.focus();
        editor.getUndoStack().execute(new RteCommand() {
            @Nullable
            @Override
            public HtmlRange execute() {
                image.setAttribute("src", imageUrl);
                image.setAttribute("data-lastmodified", DateUtils.currentTimestamp());
                return null;
            }
        });
    }
}
