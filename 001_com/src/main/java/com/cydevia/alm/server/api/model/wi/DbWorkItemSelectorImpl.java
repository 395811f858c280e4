/*
 * Resolves a work item reference to a WorkItem, optionally reading field values through a
 * document-specific database provider. Callers configure the selector with document() and fields()
 * before calling reference(). document() creates the provider, and fields() picks what that
 * provider loads. reference() loads the tracker's IWorkItem, at a revision if one is set, and then
 * asks the provider for stored data. If data is found, it is layered over the tracker item through
 * a dynamic proxy; otherwise the transaction converts the tracker item directly.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.transaction.DbReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItemSelector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbWorkItemSelectorImpl extends WorkItemSelectorImpl<WorkItem> implements DbWorkItemSelector {
    @NotNull
    private final DbReadOnlyTransactionImpl transaction;
    /**
     * Both services are looked up once per selector instance, when it is built.
     */
    @NotNull
    private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private final IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    /**
     * Null until document() is called; while it is null, reference() never asks the provider and
     * uses the tracker item alone.
     */
    @Nullable
    private DbWorkItemProvider workItemInfoProvider;
    private WorkItemFieldsEnum[] fields;

    public DbWorkItemSelectorImpl(@NotNull DbReadOnlyTransactionImpl transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public WorkItem reference(@NotNull WorkItemReference reference) {
        // With a document set, the reference's revision values are replaced by the provider's
        // requested revision. For example, a requested revision of 42 becomes "42" in both slots,
        // so the tracker item and the stored data are read at the same revision.
        if (workItemInfoProvider != null) {
            String rev = Long.toString(workItemInfoProvider.getRequestedRevision());
            reference = new WorkItemReference(reference.projectId(), reference.id(), rev, rev);
        }
        return getWorkItem(reference);
    }

    @Override
    @NotNull
    public DbWorkItemSelector fields(@NotNull WorkItemFieldsEnum... fields) {
        this.fields = fields;
        return this;
    }

    @Override
    @NotNull
    public DbWorkItemSelector document(@NotNull Document document) {
        workItemInfoProvider = new DbWorkItemProviderFactory().create(document, trackerService.getDataService(), transaction.getDelegate());
        return this;
    }

    @NotNull
    private WorkItem getWorkItem(@NotNull WorkItemReference reference) {
        IWorkItem iWorkItem = getWorkItemDelegate(reference);
        WorkItem result = getWorkItemFromDb(reference, iWorkItem);
        // Fallback when no document was set or the provider found nothing for this reference.
        if (result == null) {
            result = transaction.getDelegate().workItems().getBy().oldApiObject(iWorkItem);
        }
        return result;
    }

    @NotNull
    private IWorkItem getWorkItemDelegate(@NotNull WorkItemReference reference) {
        String projectId = reference.projectId();
        String id = reference.id();
        String revision = reference.requestedRevision();
        IWorkItem iWorkItem = trackerService.getWorkItem(projectId, id);
        // A null requested revision keeps the current tracker item; otherwise the versioned
        // instance for that revision string is loaded by object id.
        if (revision != null) {
            iWorkItem = (IWorkItem) trackerService.getDataService()
                                                  .getVersionedInstance(iWorkItem.getObjectId(), revision);
        }
        return iWorkItem;
    }

    @Nullable
    private DbWorkItem getWorkItemFromDb(@NotNull WorkItemReference reference, @NotNull IWorkItem iWorkItem) {
        if (workItemInfoProvider != null) {
            // fields is passed as last set by fields(), or null if fields() was never called on
            // this selector.
            IDbDataObject workItem = workItemInfoProvider.fields(fields)
                                                         .getWorkItem(reference);
            if (workItem != null) {
                DbWorkItemObject dbObject = new DbWorkItemObject(workItem, trackerService, repositoryConfigService);
                IWorkItem modelObject = ProxyDbWorkItemObject.createFrom(dbObject, iWorkItem);
                return new ProxyDbWorkItem(modelObject, transaction.getDelegate());
            }
        }
        return null;
    }
}
