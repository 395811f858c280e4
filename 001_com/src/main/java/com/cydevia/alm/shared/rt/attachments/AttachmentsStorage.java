/*
 * Keeps an ordered list of attachment previews and notifies registered callbacks when a preview is
 * added or removed. Callbacks run through PreviewAttachmentsManager.executeCallbacks with the
 * affected preview, after the list has changed. Readers get an immutable list, the set of distinct
 * file names, or only the read-only previews.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class AttachmentsStorage {

    /**
     * Callbacks are only appended; there is no way to unregister one.
     */
    @NotNull
    private final StrictList<ICallback<AttachmentPreview>> attachmentAddedCallbacks = new StrictListImpl<ICallback<AttachmentPreview>>();

    @NotNull
    private final StrictList<ICallback<AttachmentPreview>> attachmentRemovedCallbacks = new StrictListImpl<ICallback<AttachmentPreview>>();

    @NotNull
    private final StrictList<AttachmentPreview> attachments = new StrictListImpl<AttachmentPreview>();

    public AttachmentsStorage() {
    }

    public void add(@NotNull AttachmentPreview attachment) {
        attachments.add(attachment);
        fireAttachmentAddedCallbacks(attachment);
    }

    public boolean isEmpty() {
        return attachments.isEmpty();
    }

    /**
     * Only UploadAttachmentPreview entries can be passed in. The removed callbacks fire even when
     * the preview was not in the list.
     */
    public void remove(@NotNull UploadAttachmentPreview attachmentToRemove) {
        attachments.remove(attachmentToRemove);
        fireAttachmentRemovedCallbacks(attachmentToRemove);
    }

    /**
     * @return List of all added attachments.
     */
    @NotNull
    public ImmutableStrictList<AttachmentPreview> getAttachments() {
        return attachments.toImmutable();
    }

    @NotNull
    public Collection<String> getAllFileNames() {
        // A set, so previews sharing a file name collapse into one entry and order is lost:
        // previews a.png, b.png, a.png give two names.
        Set<String> attachmentNames = new HashSet<String>();

        for (AttachmentPreview attachmentPreview : attachments) {
            attachmentNames.add(attachmentPreview.getFileName());
        }

        return attachmentNames;
    }

    @NotNull
    public ImmutableStrictList<AttachmentPreviewReadOnly> getReadOnlyAttachments() {
        StrictList<AttachmentPreviewReadOnly> result = new StrictListImpl<AttachmentPreviewReadOnly>();

        // Keeps only the previews that are AttachmentPreviewReadOnly, in list order.
        for (AttachmentPreview attachment : attachments) {
            if (attachment instanceof AttachmentPreviewReadOnly) {
                result.add((AttachmentPreviewReadOnly) attachment);
            }
        }

        return result.toImmutable();
    }

    private void fireAttachmentAddedCallbacks(@NotNull AttachmentPreview attachment) {
        PreviewAttachmentsManager.executeCallbacks(attachmentAddedCallbacks, attachment);
    }

    private void fireAttachmentRemovedCallbacks(@NotNull AttachmentPreview attachment) {
        PreviewAttachmentsManager.executeCallbacks(attachmentRemovedCallbacks, attachment);
    }

    public void addAttachmentAddedCallback(@NotNull ICallback<AttachmentPreview> callback) {
        attachmentAddedCallbacks.add(callback);
    }

    public void addAttachmentRemovedCallback(@NotNull ICallback<AttachmentPreview> callback) {
        attachmentRemovedCallbacks.add(callback);
    }

}
