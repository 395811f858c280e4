/*
 * Adapts a collection of IAttachmentBase to an iterable of API AttachmentBase objects bound to one
 * transaction. The elements are held in a StrictListImpl, and wrap turns each element into a
 * ProxyAttachmentBase when the iterable asks for it.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IAttachmentBase;

import org.jetbrains.annotations.NotNull;

public final class ProxyAttachmentBasesWrapper extends LazyWrappingIterable<IAttachmentBase, AttachmentBase> {

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyAttachmentBasesWrapper(@NotNull Iterable<IAttachmentBase> elements, @NotNull InternalReadOnlyTransaction transaction) {
        super(new StrictListImpl<IAttachmentBase>(elements));
        this.transaction = transaction;
    }

    @Override
    @NotNull
    protected AttachmentBase wrap(@NotNull IAttachmentBase element) {
        // Each call builds a new proxy; no wrapper is cached for an element here.
        return new ProxyAttachmentBase(element, transaction);
    }

}
