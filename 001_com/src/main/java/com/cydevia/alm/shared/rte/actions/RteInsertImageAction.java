/*
 * Image insertion for the rich-text editor: execute only opens an attachments dialog, and its
 * callbacks either add a new file through the given attachments manager or reuse an existing link.
 * Either way, an img with that link as src is inserted at the current selection inside the
 * editor's event context, as an RteCommand on the undo stack so it can be undone. The action is
 * always enabled, never toggled, and reports no selection range or parts to change.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.attachments.AttachmentsDialog;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteInsertImageAction implements FormattingAction {
    private final RichTextEditor editor;
    private final AttachmentsManager manager;

    public RteInsertImageAction(@NotNull RichTextEditor editor, @NotNull AttachmentsManager manager) {
        this.editor = editor;
        this.manager = manager;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        AttachmentsDialog dialog = new AttachmentsDialog(editor.getUiContext(), new JSImageDialog.ImageCreator() {
            @Override
            public void addedImage(String fileName, String title, String serverPath) {
                // The link returned by the manager, not the file name, becomes the img src.
                String link = manager.addAttachment(fileName, title, serverPath);
                insertImage(link);
            }

            @Override
            public void addedAndReplacedImage(@NotNull JSAttachment attachment) {
                // A replaced image is handled like a new one, with the attachment's uploaded file
                // id passed as the server path.
                addedImage(attachment.getFilename(), attachment.getTitle(), attachment.uploadedFileId);
            }

            @Override
            public void reusedImage(String link) {
                // Reusing an image inserts its existing link without adding another attachment.
                insertImage(link);
            }

            @Override
            public Attachments getImages() {
                // The dialog offers the manager's current attachments as the images to choose
                // from.
                return manager.getAttachments();
            }

            // Together with the next two methods: names are checked against the file character
            // rules, titles are shown, and no check for an existing file with the same name is
            // made.
            @Override
            public InvalidChars getInvalidChars() {
                return InvalidChars.FILE;
            }

            @Override
            public boolean showAttachmentsTitle() {
                return true;
            }

            @Override
            public boolean checkIfFileAlreadyExists() {
                return false;
            }
        }, PrototypeEnum.WorkItem);
        // Shown through the editor's UI proxy for its own UI context.
        dialog.show(editor.getUiProxy(editor.getUiContext()));
    }

    /**
     * Focuses the editor inside its event context, then delegates to insertImageImpl; both steps
     * are protected and can be overridden separately.
     */
    protected void insertImage(@NotNull final String link) {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull final RteEventContext context) {
                editor.focus();
                insertImageImpl(context, link);
            }
        });
    }

    protected void insertImageImpl(@NotNull final RteEventContext context, @NotNull final String link) {
        editor.getUndoStack().execute(new RteCommand() {
            @Nullable
            @Override
            public HtmlRange execute() {
                HtmlElement img = context.getBody().createNewElement().<HtmlElement>img();
                img.setAttribute("src", link);
                // Inserts at the current selection and moves the selection to just after the
                // image; the command returns null rather than a range.
                context.getSelection().execute().insertNode(img);
                context.setSelection(HtmlRange.createAfterNode(img));
                return null;
            }
        });
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        // No range and no parts are reported, since the insertion happens later in the dialog
        // callbacks, not in execute itself.
        return null;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<DlePart> getPartsForChange() {
        return ImmutableStrictList.EMPTY;
    }

}
