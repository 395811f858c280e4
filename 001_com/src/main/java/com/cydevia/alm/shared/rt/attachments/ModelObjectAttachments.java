/*
 * Keeps a SingleModelObjectAttachments for each model object reference, holding that object's
 * attachments keyed by attachment id, and reports which ones changed. The constructor fills the
 * map from the given objects. The getters, putAttachment and removeAttachment then read and edit
 * the map by reference and attachment id. The class supports both GWT RPC and Java serialization.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.attachment.internal.InternalWithAttachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelObjectAttachments<T extends ModelObject & InternalWithAttachments, R extends ModelObjectReference>
        implements IsSerializable, Serializable {

    /**
     * Only objects that had at least one attachment at construction, or that were later given one
     * through putAttachment, get an entry.
     */
    private HashMap<R, SingleModelObjectAttachments<R>> attachmentsByModelObject = new HashMap<R, SingleModelObjectAttachments<R>>();

    /**
     * No-argument constructor for serialization; it leaves the map empty.
     */
    private ModelObjectAttachments() {
        super();
    }

    public ModelObjectAttachments(final @NotNull Iterable<T> objects) {
        super();

        // Unresolvable objects and objects without attachments are skipped, so getAttachments
        // later returns an empty list for them. Each reference is cast to R without a check.
        for (T obj : objects) {
            if (obj.isUnresolvable()) {
                continue;
            }

            List<JSAttachment> attachments = obj.getAttachments();
            if (attachments.isEmpty()) {
                continue;
            }

            SingleModelObjectAttachments<R> objAttachments = new SingleModelObjectAttachments<R>((R) obj.getReference(), attachments);
            for (JSAttachment attachment : attachments) {
                objAttachments.put(attachment.getId(), attachment);
            }

            attachmentsByModelObject.put((R) obj.getReference(), objAttachments);
        }
    }

    /**
     * Builds a new map holding only the objects whose changed list is non-empty; when nothing
     * changed it returns an empty map.
     */
    public @NotNull Map<R, List<JSAttachment>> getChangedAttachments() {
        Map<R, List<JSAttachment>> changedAttachmentsByModelObject = new HashMap<R, List<JSAttachment>>();
        for (Map.Entry<R, SingleModelObjectAttachments<R>> entry : attachmentsByModelObject.entrySet()) {
            List<JSAttachment> changedAttachments = entry.getValue().changedAttachments();
            if (changedAttachments.isEmpty() == false) {
                changedAttachmentsByModelObject.put(entry.getKey(), changedAttachments);
            }
        }
        return changedAttachmentsByModelObject;
    }

    public @NotNull List<JSAttachment> getAttachments(final @NotNull R reference) {
        SingleModelObjectAttachments<R> objAttachments = attachmentsByModelObject.get(reference);
        if (objAttachments == null) {
            // Unknown references get the shared immutable empty list, so callers must not add to
            // it.
            return Collections.emptyList();
        }
        return objAttachments.attachments();
    }

    public @Nullable JSAttachment getAttachment(final @NotNull R reference, final @NotNull String attachmentId) {
        SingleModelObjectAttachments<R> objAttachments = attachmentsByModelObject.get(reference);
        if (objAttachments == null) {
            return null;
        }
        return objAttachments.get(attachmentId);
    }

    public @Nullable JSAttachment putAttachment(final @NotNull R reference, final @NotNull String attachmentId,
            final @NotNull JSAttachment attachment) {
        // Creates the per-object entry on first use, so putting under an unknown reference
        // succeeds; the return value is whatever the entry's put returns.
        SingleModelObjectAttachments<R> objAttachments = attachmentsByModelObject.get(reference);
        if (objAttachments == null) {
            objAttachments = new SingleModelObjectAttachments<R>(reference);
            attachmentsByModelObject.put(reference, objAttachments);
        }
        return objAttachments.put(attachmentId, attachment);
    }

    public void removeAttachment(final @NotNull R reference, final @NotNull String attachmentId) {
        SingleModelObjectAttachments<R> objAttachments = attachmentsByModelObject.get(reference);
        // Unknown references are ignored.
        if (objAttachments != null) {
            objAttachments.remove(attachmentId);
        }
    }

}
