/*
 * Presents a multi-valued signatures value of a stored object as an iterable field of Signature
 * wrappers. getIterable reads the raw value under the field id and copies it into a strict list.
 * Each ISignature is wrapped in a ProxySignature only when iterated, and every wrapper shares the
 * workflow object and transaction held here. renderImpl hands the field to a generic iterable
 * renderer.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.SignaturesField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxySignaturesField extends ProxyIterableField<IHasValues, Signature> implements SignaturesField {

    /**
     * Passed to each ProxySignature as its container; it is kept apart from the object the values
     * are read from.
     */
    @NotNull
    private final IWorkflowObject workflowObject;

    public ProxySignaturesField(@NotNull String id, @NotNull IHasValues object, @NotNull IWorkflowObject workflowObject,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        this.workflowObject = workflowObject;
    }

    @Override
    protected @NotNull RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<>(getUiContext(), this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected @NotNull IterableWithSize<Signature> getIterable() {
        // The unchecked cast assumes the value stored under id is an Iterable of ISignature; the
        // element type is not checked at this point.
        StrictList<ISignature> items = new StrictListImpl((Iterable<ISignature>) object.getValue(id));
        return new LazyWrappingIterable<ISignature, Signature>(items) {
            @Override
            protected @NotNull Signature wrap(@NotNull ISignature element) {
                return new ProxySignature(element, workflowObject, transaction);
            }
        };
    }

}
