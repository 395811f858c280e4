/*
 * Wraps a platform persistence revision as an API Revision tied to one read-only transaction.
 * Every public method first calls checkNotFinished on that transaction, so a wrapper is only
 * usable while its transaction is open. The fields view is built once in the constructor and
 * reused, while references, renderers and permission objects are created fresh on each call.
 * previousRevision steps back through history: it asks the repository for the state before this
 * revision's id and wraps the result in a new wrapper on the same transaction.
 */
package com.cydevia.alm.server.api.model.revision;

import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionFields;
import com.cydevia.alm.shared.api.model.revision.RevisionReference;
import com.cydevia.alm.shared.api.model.revision.RevisionRenderer;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.IRepositoryService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyRevision extends ModelEntityImpl implements Revision {

    @NotNull
    private final IRevision iRevision;

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    @NotNull
    private final RevisionFields fields;

    public ProxyRevision(@NotNull final IRevision iRevision, @NotNull final InternalReadOnlyTransaction transaction) {
        // Checking here means no wrapper is ever created for an already finished transaction.
        transaction.checkNotFinished();
        this.iRevision = iRevision;
        this.transaction = transaction;
        // The fields get this wrapper as their owning revision, and the same fields object is
        // returned by every fields() call.
        this.fields = new ProxyRevisionFields(iRevision, this, transaction);
    }

    @Override
    @NotNull
    public RevisionReference getReference() {
        transaction.checkNotFinished();
        // The reference pairs the context's cluster name, used as the repository name, with the
        // local object name, used as the revision id.
        return new RevisionReference(iRevision.getContextId().getClusterName(), iRevision.getLocalId().getObjectName());
    }

    @Override
    public boolean isUnresolvable() {
        transaction.checkNotFinished();
        return iRevision.isUnresolvable();
    }

    @Override
    @NotNull
    public RevisionFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    @Nullable
    public String viewUrl() {
        transaction.checkNotFinished();
        return iRevision.getViewURL();
    }

    @Override
    @NotNull
    public RevisionRenderer render() {
        transaction.checkNotFinished();
        // A new renderer per call keeps options set on one renderer from affecting another.
        return new RevisionRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    public ModelPermissions can() {
        transaction.checkNotFinished();
        // Permissions are evaluated on the underlying persistence object, not on this wrapper.
        return new ProxyModelObjectPermissions<>(iRevision);
    }

    @NotNull
    @Override
    public ReadOnlyTransaction transaction() {
        transaction.checkNotFinished();
        return transaction;
    }

    @NotNull
    @Override
    public Revision previousRevision() {
        transaction.checkNotFinished();
        // The read-only connection of this revision's own repository maps the current id to the
        // previous state name, and the data service then resolves that name in the same
        // repository. The result shares this transaction and therefore its lifetime.
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        String previousRevision = (repositoryService.getReadOnlyConnection(iRevision.getRepositoryName()))
                .getPreviousState(fields.id().get());
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        IRevision newRevision = dataService.getRevision(iRevision.getRepositoryName(), previousRevision);
        return new ProxyRevision(newRevision, transaction);
    }
}
