/*
 * Undoable command that deletes an attachment. On execute it removes the embedded images held in
 * foundImages from the HTML and marks the list item as removed. Undo and redo only flip that
 * removed flag, and each step refreshes the sidebar view if it is shown.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoveAttachmentCommand extends AttachmentCommandBase {

    @NotNull
    private final AttachmentListBoxItem attachment;

    @NotNull
    private final AttachmentsSidebarView view;

    public RemoveAttachmentCommand(@NotNull AttachmentListBoxItem attachment, @Nullable String embeddedAttachmentUrl,
            @NotNull AttachmentsSidebarView view) {
        super(embeddedAttachmentUrl);
        this.attachment = attachment;
        this.view = view;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        for (HtmlElement image : foundImages) {
            image.removeFromParent();
        }
        // After clearing, a repeated execute finds no images to remove.
        foundImages.clear();

        attachment.setRemoved(true);

        view.refreshIfShown();
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        attachment.setRemoved(false);

        view.refreshIfShown();
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        attachment.setRemoved(true);

        view.refreshIfShown();
    }

}
