/*
 * Undoable command that points embedded images at an attachment's new preview URL and records the
 * attachment change through a sub-command obtained from the AttachmentDelegate. Execute rewrites
 * the images once and then runs the sub-command; undo and redo delegate only to the sub-command.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.util.DateUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import org.jetbrains.annotations.NotNull;

public class UpdateEmbeddedImageCommand extends AttachmentCommandBase {

    @NotNull
    private final CommonHybridCommand subCommand;

    /**
     * Read once at construction, so later changes to the attachment's preview URL are not picked
     * up.
     */
    private final String newUrl;

    public UpdateEmbeddedImageCommand(@NotNull JSAttachment attachment, @NotNull ModelObjectReference containerReference,
            @NotNull String embeddedAttachmentUrl, @NotNull AttachmentDelegate provider) {
        super(embeddedAttachmentUrl);
        this.subCommand = provider.createAddCommand(attachment, containerReference, true);
        this.newUrl = attachment.getAttachmentPreviewUrl();
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        for (HtmlElement image : foundImages) {
            image.setAttribute("src", newUrl);
            // Each update writes a fresh timestamp, so data-lastmodified changes even when the URL
            // stays the same.
            image.setAttribute("data-lastmodified", DateUtils.currentTimestamp());
        }
        // After clearing, a repeated execute rewrites no images.
        foundImages.clear();

        subCommand.execute(transaction);
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        subCommand.undo(context);
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        subCommand.redo(context);
    }

}
