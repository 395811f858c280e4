/*
 * Defines what the attachments sidebar widgets need from their host: permission and visibility
 * checks, the attachment list and embedded-image ids, and actions such as removing, replacing,
 * inserting, opening full-screen or scrolling to an attachment.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface AttachmentsSidebarProxy {
    boolean canUploadAttachments();

    boolean isShown();

    void refresh();

    void addEmbededAttachments(@NotNull JSAttachment attachment);

    /**
     * AttachmentsPanel compares these ids with attachment file names.
     */
    @NotNull
    Set<String> getEmbededAttachmentIds();

    @NotNull
    Attachments getAttachments();

    boolean isPageEditable();

    void removeAttachment(@NotNull AttachmentListBoxItem item);

    void replaceAttachment(@NotNull JSAttachment oldAttachment, @NotNull JSAttachment newAttachment);

    @NotNull
    List<JSAttachment> getAttachmentsList();

    /**
     * AttachmentsPanel passes an attachment's file name as attachmentId.
     */
    void scrollToImage(@NotNull String attachmentId);

    @NotNull
    PrototypeEnum getPrototype();

    void insertAttachment(@NotNull JSAttachment attachment);

    void openAttachmentOnFullscreen(@NotNull JSAttachment attachment);

    boolean canInsertImageIntoSelection();

    @NotNull
    SharedWidget<?> getReferenceWidget();
}
