/*
 * Exposes an attachments field of a persisted object as an iterable of API attachments and works
 * out which attachments changed between two such fields. Iteration reads the raw collection stored
 * under the field id and wraps it in a ProxyAttachmentBasesWrapper. getChangedAttachments diffs
 * two revisions of the same object, covering both the field's own attachments and those of the
 * work item's module. For unrelated objects it returns everything from both sides. The result is
 * cached against the last other field passed in. compareWith hands same-class comparisons to
 * ProxyAttachmentBasesFieldDifferences.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.internal.diff.AttachmentsDiffGenerator;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyAttachmentBasesField extends ProxyIterableField<IHasValues, AttachmentBase> implements AttachmentBasesField {

    /**
     * Result of the last getChangedAttachments call made with a non-null other field; it is reused
     * only while that same field instance is passed again.
     */
    @Nullable
    private StrictList<IPObject> changedAttachmentsCache;

    /**
     * The other field the cache was computed for, matched by reference identity, so an equal but
     * distinct field instance causes a recomputation.
     */
    @Nullable
    private ProxyAttachmentBasesField changedAttachmentsCachedFor;

    public ProxyAttachmentBasesField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    /**
     * Package-private so ProxyAttachmentBasesFieldDifferences can read the raw value of both
     * fields.
     */
    @NotNull
    IHasValues getObject() {
        return object;
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl(getUiContext(), this);
    }

    @Override
    @NotNull
    protected IterableWithSize<AttachmentBase> getIterable() {
        return new ProxyAttachmentBasesWrapper(getAttachments(), transaction);
    }

    @NotNull
    private Collection<IAttachmentBase> getAttachments() {
        // Unchecked cast: the value stored under this field's id is expected to be a collection of
        // IAttachmentBase.
        return (Collection<IAttachmentBase>) object.getValue(id);
    }

    @NotNull
    public StrictList<IPObject> getChangedAttachments(@Nullable ProxyAttachmentBasesField other) {
        if (other != null && (other == this.changedAttachmentsCachedFor) && (this.changedAttachmentsCache != null)) {
            return this.changedAttachmentsCache;
        }
        // With no other field, nothing is compared: this side's own and module attachments are
        // returned, and the result is not cached.
        if (other == null) {
            return collectAttachments();
        }
        StrictListImpl<IPObject> changedAttachments;
        if (areFieldsFromRevisionsOfSameObject(other)) {
            changedAttachments = collectChangedAttachments(other);
        } else {
            changedAttachments = collectAttachments();
            changedAttachments.addAll(other.collectAttachments());
        }
        this.changedAttachmentsCache = changedAttachments;
        this.changedAttachmentsCachedFor = other;
        return changedAttachments;
    }

    /**
     * Two fields count as the same object when both wrap IPObjects whose references to the current
     * revision are equal; anything else yields false.
     */
    private boolean areFieldsFromRevisionsOfSameObject(@NotNull ProxyAttachmentBasesField other) {
        if (object instanceof IPObject && other.object instanceof IPObject) {
            ModelObjectReference objectCurrentReference = transaction.objects().getForOldApiObject((IPObject) object).getReferenceToCurrent();
            ModelObjectReference otherObjectCurrentReference = transaction.objects().getForOldApiObject((IPObject) other.object).getReferenceToCurrent();

            return objectCurrentReference.equals(otherObjectCurrentReference);
        }
        return false;
    }

    @NotNull
    private StrictListImpl<IPObject> collectChangedAttachments(@NotNull ProxyAttachmentBasesField other) {
        StrictListImpl<IPObject> changedAttachments = new StrictListImpl<IPObject>();
        compareAttachments(changedAttachments, getAttachments(), other.getAttachments());
        // Module attachments are diffed separately from the field's own, so a change to the
        // module's attachments also appears in the result.
        compareAttachments(changedAttachments, getDocumentAttachments(), other.getDocumentAttachments());
        return changedAttachments;
    }

    private void compareAttachments(@NotNull StrictListImpl<IPObject> changedAttachments,
                                    @NotNull Collection<IAttachmentBase> attachments,
                                    @NotNull Collection<IAttachmentBase> otherAttachments) {
        // A null diff means the two collections show no difference, so nothing is added. Otherwise
        // added entries come first, then removed ones.
        IFieldDiff diff = new AttachmentsDiffGenerator().generateDiff(this.id, attachments, otherAttachments);
        if (diff != null) {
            changedAttachments.addAll(diff.getAdded());
            changedAttachments.addAll(diff.getRemoved());
        }
    }

    @NotNull
    private Collection<IAttachmentBase> getDocumentAttachments() {
        // Only a work item with a module contributes document attachments; every other object gets
        // an empty list, so the module comparison adds nothing.
        if (object instanceof IWorkItem) {
            IWorkItem wi = (IWorkItem) object;
            if (wi.getModule() != null) {
                return (Collection) wi.getModule().getAttachments();
            }
        }
        return new ArrayList<IAttachmentBase>();
    }

    @NotNull
    private StrictListImpl<IPObject> collectAttachments() {
        StrictListImpl<IPObject> attachments = new StrictListImpl<IPObject>();
        attachments.addAll(getAttachments());
        attachments.addAll(getDocumentAttachments());
        return attachments;
    }

    /**
     * Only two ProxyAttachmentBasesFields get the attachment-specific diff; any other right-hand
     * field falls back to the generic comparison.
     */
    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        if (rightField instanceof ProxyAttachmentBasesField) {
            return new ProxyAttachmentBasesFieldDifferences(this, (ProxyAttachmentBasesField) rightField, transaction);
        } else {
            return super.compareWith(rightField);
        }
    }

}
