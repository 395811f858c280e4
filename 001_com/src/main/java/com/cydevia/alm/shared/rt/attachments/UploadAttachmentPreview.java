/*
 * Attachment preview that can open a file chooser and report a running upload.
 */
package com.cydevia.alm.shared.rt.attachments;

interface UploadAttachmentPreview extends AttachmentPreview {

    void invokeSelectAttachmentDialog();

    boolean isUploadInProgress();

}
