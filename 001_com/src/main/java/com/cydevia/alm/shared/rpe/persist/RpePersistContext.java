/*
 * Bundles the write transaction, the document being saved and an attachments persist context into
 * one object that is passed to the save steps. The constructor picks the attachments context from
 * the document's type, and the getters only return the stored values, so each instance is tied to
 * one transaction and one document for its whole life.
 */
package com.cydevia.alm.shared.rpe.persist;

import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.attachment.internal.InternalUpdatableWithAttachments;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;

import org.jetbrains.annotations.NotNull;

public class RpePersistContext {

    @NotNull
    private final InternalWriteTransaction transaction;
    @NotNull
    private final AttachmentsPersistContext attachmentsPersistContext;
    @NotNull
    private final UpdatableModelObject updatableObject;

    @SuppressWarnings("unchecked")
    public RpePersistContext(@NotNull InternalWriteTransaction transaction, @NotNull UpdatableModelObject updatableObject) {
        this.transaction = transaction;
        this.updatableObject = updatableObject;
        // Documents that implement InternalUpdatableWithAttachments get an attachments context
        // bound to them, and any other document gets an unbound one, so getAttachmentsContext
        // never returns null.
        if (updatableObject instanceof InternalUpdatableWithAttachments) {
            attachmentsPersistContext = new AttachmentsPersistContext<>((InternalUpdatableWithAttachments) updatableObject);
        } else {
            attachmentsPersistContext = new AttachmentsPersistContext<>();
        }
    }

    @NotNull
    public InternalWriteTransaction getTransaction() {
        return transaction;
    }

    @NotNull
    public AttachmentsPersistContext getAttachmentsContext() {
        return attachmentsPersistContext;
    }

    /**
     * will <b>NEVER</b> be null
     * @return document
     */
    @NotNull
    public UpdatableModelObject getCurrentDocument() {
        return updatableObject;
    }

}
