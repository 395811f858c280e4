/*
 * Holds the attachments of one model object, keyed by attachment id, in a form that both GWT RPC
 * and Java serialization can transfer. Attachments can be added, replaced, removed and looked up
 * by id. changedAttachments picks out those flagged as added, modified or removed.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Note: this class is not thread-safe.
 */
public class SingleModelObjectAttachments<R extends ModelObjectReference> implements IsSerializable, Serializable {

    private R reference;

    /**
     * One entry per id; a later put with the same id replaces the earlier attachment.
     */
    private HashMap<String, JSAttachment> attachmentsById = new HashMap<String, JSAttachment>();

    @SuppressWarnings("unused")
    private SingleModelObjectAttachments() {
        // for serialization
    }

    public SingleModelObjectAttachments(@NotNull R reference) {
        this(reference, null);
    }

    public SingleModelObjectAttachments(@NotNull R reference, @Nullable Iterable<JSAttachment> attachments) {
        super();
        this.reference = reference;
        // A null iterable leaves the map empty, which the one-argument constructor relies on.
        if (attachments != null) {
            putAttachments(attachments);
        }
    }

    private void putAttachments(@NotNull Iterable<JSAttachment> attachments) {
        for (JSAttachment attachment : attachments) {
            // Keyed by each attachment's own id, so if the input contains duplicate ids only the
            // last one is kept.
            put(attachment.getId(), attachment);
        }
    }

    @NotNull
    public R getReference() {
        return reference;
    }

    @Nullable
    public JSAttachment put(@NotNull String attachmentId, @NotNull JSAttachment attachment) {
        // Returns the attachment previously stored under this id, or null if there was none.
        return attachmentsById.put(attachmentId, attachment);
    }

    public void remove(@NotNull String attachmentId) {
        attachmentsById.remove(attachmentId);
    }

    @Nullable
    public JSAttachment get(@NotNull String attachmentId) {
        return attachmentsById.get(attachmentId);
    }

    @NotNull
    public List<JSAttachment> attachments() {
        // Each call builds a new list, so changes to it leave the map untouched; the order follows
        // HashMap iteration and is not defined.
        return new ArrayList<JSAttachment>(attachmentsById.values());
    }

    @NotNull
    public List<JSAttachment> changedAttachments() {
        List<JSAttachment> changedAttachments = new ArrayList<JSAttachment>();
        for (JSAttachment attachment : attachmentsById.values()) {
            // Any one of the three flags is enough; an attachment with none of them is left out.
            if (attachment.isAdded() || attachment.isModified() || attachment.isRemoved()) {
                changedAttachments.add(attachment);
            }
        }
        return changedAttachments;
    }

}
