/*
 * Exposes a work item's list of approvals as an iterable field. The raw value under the field id
 * is treated as an iterable of approval structures and wrapped so that each element comes out as a
 * ProxyApproval with the work item as container. The base class compares two versions of the list
 * through a shared delegate that keys each approval by user id and status option id. Rendering
 * uses the generic iterable renderer.
 */
package com.cydevia.alm.server.api.model.approval;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.approval.Approval;
import com.cydevia.alm.shared.api.model.approval.ApprovalsField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ProxyApprovalsField extends ProxyIterableField<IWorkItem, Approval> implements ApprovalsField {

    /**
     * The key is a two-element list of user id and status option id. ArrayList equality and
     * hashing go element by element, so two approvals match when both parts are equal: a key of
     * "u1" and "approved" built from one wrapper equals the same pair built from another. A
     * missing user contributes a null element, which ArrayList accepts, so approvals without a
     * user still compare by status. The delegate keeps no state, so one static instance serves all
     * fields.
     */
    public static final IterableFieldDifferences.Delegate<Approval> compareDelegate = new IterableFieldDifferences.Delegate<Approval>() {

        @Override
        @NotNull
        public Object getCompareKey(@NotNull Approval element) {
            ArrayList<Object> arrayList = new ArrayList<>(2);
            User user = element.fields().user().get();
            arrayList.add(user == null ? null : user.fields().id().get());
            arrayList.add(element.fields().status().optionId());
            return arrayList;
        }
    };

    public ProxyApprovalsField(@NotNull String id, @NotNull IWorkItem value, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, value, transaction);
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<Approval>(getUiContext(), this);
    }

    @NotNull
    @Override
    protected IterableWithSize<Approval> getIterable() {
        // Each call reads the currently stored value again. The cast expects the value to be an
        // iterable of approval structures.
        final StrictList<IApprovalStruct> approvals = new StrictListImpl<>((Iterable<IApprovalStruct>) object.getValue(id));
        return new LazyWrappingIterable<IApprovalStruct, Approval>(approvals) {

            @NotNull
            @Override
            protected Approval wrap(@NotNull IApprovalStruct value) {
                // The work item is cast to IPObject to act as the container; a work item that is
                // not an IPObject would throw ClassCastException here.
                return new ProxyApproval(value, (IPObject) object, transaction);
            }
        };
    }

    @Override
    @NotNull
    protected IterableFieldDifferences.Delegate<Approval> createCompareDelegate() {
        // The shared stateless delegate is returned instead of a new one per field.
        return compareDelegate;
    }
}
