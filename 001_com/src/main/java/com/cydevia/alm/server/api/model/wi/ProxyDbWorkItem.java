/*
 * A ProxyWorkItem that also carries the DbWorkItem type and adds no behavior;
 * DbWorkItemSelectorImpl wraps database-backed items in it.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class ProxyDbWorkItem extends ProxyWorkItem implements DbWorkItem {
    public ProxyDbWorkItem(@NotNull IWorkItem delegate, @NotNull InternalReadOnlyTransaction transaction) {
        super(delegate, transaction);
    }
}
