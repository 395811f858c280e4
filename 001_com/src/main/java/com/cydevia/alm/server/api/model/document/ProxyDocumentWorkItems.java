/*
 * Exposes one document module's work items as API work items, turning each underlying item into a
 * proxy only when it is reached. Default iteration covers all of the module's work items, while
 * contained, unreferenced and filtered return narrower sets taken from the module's own queries.
 * All four listings go through one helper that places the module's collection in a strict list and
 * wraps elements lazily. Creation, structure-node lookups and revision lookups go straight to the
 * module, and every wrapper shares the transaction given at construction.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.api.model.document.UpdatableDocumentWorkItems;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.DelegatingIterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxyDocumentWorkItems extends DelegatingIterableWithSize<WorkItem> implements UpdatableDocumentWorkItems {
    @NotNull
    private final IModule module;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyDocumentWorkItems(@NotNull IModule module, @NotNull InternalReadOnlyTransaction transaction) {
        this.module = module;
        this.transaction = transaction;
    }

    /**
     * Builds a new wrapper from the module's full work item collection each time it is called.
     */
    @NotNull
    @Override
    protected IterableWithSize<WorkItem> getIterable() {
        return lazyWrapItems(module.getAllWorkItems());
    }

    @NotNull
    @Override
    public IterableWithSize<WorkItem> contained() {
        return lazyWrapItems(module.getContainedWorkItems());
    }

    @NotNull
    @Override
    public IterableWithSize<WorkItem> unreferenced() {
        return lazyWrapItems(module.getUnreferencedWorkItems());
    }

    @NotNull
    @Override
    public IterableWithSize<WorkItem> filtered(@NotNull String query) {
        // The query string goes to the module's filter unchanged, so the module decides the
        // accepted syntax.
        return lazyWrapItems(module.filterWorkItems(query));
    }

    /**
     * Shared by every listing. Each element becomes a ProxyWorkItem through wrap when it is
     * reached, rather than all elements being wrapped up front.
     */
    private IterableWithSize<WorkItem> lazyWrapItems(@NotNull Collection<IWorkItem> wis) {
        StrictList<IWorkItem> items = new StrictListImpl<>(wis);
        return new LazyWrappingIterable<IWorkItem, WorkItem>(items) {
            @NotNull
            @Override
            protected WorkItem wrap(@NotNull IWorkItem element) {
                return new ProxyWorkItem(element, transaction);
            }
        };
    }

    @Override
    public boolean isInternal(@NotNull WorkItem workItem) {
        // The cast requires a ProxyWorkItem; any other WorkItem implementation fails with
        // ClassCastException.
        IModule.IStructureNode structureNode = module.getStructureNodeOfWI(((ProxyWorkItem) workItem).getIWorkItem());
        // A work item is internal only if it has a structure node in this document and that node
        // is not external. Items with no node in this document return false.
        if (structureNode != null && !structureNode.isExternal()) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public UpdatableWorkItem create(@NotNull String type) {
        // The type id goes to the module unchanged, and the new item is wrapped as updatable with
        // the same transaction.
        return new ProxyWorkItem(module.createWorkItem(type), transaction);
    }

    @Nullable
    @Override
    public String revisionOfWorkItem(@NotNull WorkItem workItem) {
        // Looks up the node through getOldApi instead of casting. Returns null when the item has
        // no structure node in this document; otherwise it returns the revision of the work item
        // held by that node.
        IModule.IStructureNode structureNode = module.getStructureNodeOfWI(workItem.getOldApi());
        if (structureNode != null) {
            return structureNode.getWorkItem().getRevision();
        }
        return null;
    }

}
