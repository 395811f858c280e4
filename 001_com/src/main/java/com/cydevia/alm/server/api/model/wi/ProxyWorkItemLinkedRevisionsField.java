/*
 * Exposes the revisions linked to a work item as an iterable of Revision objects and supplies the
 * comparison used between two such fields. getIterable copies the item's linked revisions, then
 * resolves each one to an API revision only when iteration reaches it. compareWith returns a
 * ProxyWorkItemLinkedRevisionsFieldDifferences when both sides are this class.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IRevision;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkItemLinkedRevisionsField extends ProxyIterableField<IWorkItem, Revision> implements RevisionsField {

    /**
     * Package-private, so only classes in this package can create it; the field name is fixed to
     * WorkItemFieldsEnum.linkedRevisions.
     */
    ProxyWorkItemLinkedRevisionsField(@NotNull IWorkItem workItem, @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkItemFieldsEnum.linkedRevisions.name(), workItem, transaction);
    }

    /**
     * Lets the differences class reach the raw work item so it can read values and adapt it.
     */
    @NotNull
    public IWorkItem getContainer() {
        return this.object;
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<>(getUiContext(), this);
    }

    @Override
    @NotNull
    protected IterableWithSize<Revision> getIterable() {
        // Copies the item's linked revisions at call time; each call to getIterable makes a new
        // copy.
        final StrictList<IRevision> items = new StrictListImpl<> (object.getLinkedRevisions());
        
        return new LazyWrappingIterable<IRevision, Revision>(items) {
            @Override
            @NotNull
            protected Revision wrap(@NotNull IRevision element) {
                // Looks the revision up through the transaction. The cluster name of its context
                // id serves as the repository, and the local object name as the revision id.
                return transaction.revisions().getBy().repository(element.getContextId().getClusterName()).id(element.getLocalId().getObjectName());
            }
        };
    }
    
    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // Any other kind of field falls back to the superclass comparison.
        if (rightField instanceof ProxyWorkItemLinkedRevisionsField) {
            return new ProxyWorkItemLinkedRevisionsFieldDifferences(this, (ProxyWorkItemLinkedRevisionsField) rightField, getUiContext());
        }
        
        return super.compareWith(rightField);
    }

}
