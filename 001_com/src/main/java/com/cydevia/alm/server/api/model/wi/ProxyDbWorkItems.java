/*
 * Entry point for database-backed work item lookups within a read-only transaction. getBy() hands
 * out a new DbWorkItemSelectorImpl on each call, so document and field settings never carry over
 * between lookups. Types and permissions are not supported, and both throw
 * UnsupportedOperationException.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.api.transaction.DbReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.TypesAccessor;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemsPermissions;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItems;

import org.jetbrains.annotations.NotNull;

public class ProxyDbWorkItems extends ProxyModelObjectsBase<WorkItem, WorkItemReference> implements DbWorkItems {
    @NotNull
    private final DbReadOnlyTransactionImpl transaction;

    public ProxyDbWorkItems(@NotNull DbReadOnlyTransactionImpl transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.WorkItem;
    }

    @Override
    @NotNull
    public TypesAccessor types() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public DbWorkItemSelector getBy() {
        return new DbWorkItemSelectorImpl(transaction);
    }

    @Override
    @NotNull
    public WorkItemsPermissions can() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String getOldApiPrototype() {
        return "WorkItem";
    }
}
