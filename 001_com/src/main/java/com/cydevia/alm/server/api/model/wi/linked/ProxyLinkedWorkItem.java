/*
 * A read-only view of one linked work item. It exposes that item's fields, whether the link is a
 * back link, and a renderer for the whole link. The fields object is built once in the constructor
 * and the same instance is returned by every fields() call. render hands this object to
 * LinkedWorkItemRendererImpl, which reads both fields() and isBackLink().
 */
package com.cydevia.alm.server.api.model.wi.linked;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItemFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyLinkedWorkItem implements LinkedWorkItem {

    @NotNull
    private final ILinkedWorkItemStruct structure;

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    @NotNull
    private final ProxyLinkedWorkItemFields fields;

    /**
     * Supplied by the caller rather than read from the structure. The renderer passes it to the
     * role's opposite call.
     */
    private final boolean backLink;

    public ProxyLinkedWorkItem(@NotNull ILinkedWorkItemStruct structure, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction, boolean backLink) {
        super();
        this.structure = structure;
        this.transaction = transaction;
        this.backLink = backLink;
        // All four field proxies share this structure, container object and transaction.
        this.fields = new ProxyLinkedWorkItemFields(structure, containerObject, transaction);
    }

    @Override
    @NotNull
    public LinkedWorkItemFields fields() {
        return fields;
    }

    @Override
    public boolean isBackLink() {
        return this.backLink;
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        // A new renderer is created per call, bound to the transaction's UI context.
        return new LinkedWorkItemRendererImpl(transaction.context(), this);
    }

}
