/*
 * Looks up revisions for one read-only transaction and wraps each result in a ProxyRevision.
 * Platform services are looked up once per instance, and a name searcher is bound at construction
 * to the context's baseline revision. getBy returns a one-shot selector whose final step is
 * reference(), so the date lookups first find a revision name and then select it by id on a fresh
 * selector. The date and latest lookups on the default repository are capped at the current
 * baseline revision when one is set, and the date searches run as the system user.
 */
package com.cydevia.alm.server.api.model.revision;

import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionReference;
import com.cydevia.alm.shared.api.model.revision.RevisionSelector;
import com.cydevia.alm.shared.api.model.revision.internal.InternalRevisions;
import com.cydevia.alm.shared.api.model.revision.internal.RevisionNameSearcher;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;
import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyRevisions implements InternalRevisions {

    private final IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
    private final ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private final IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final RevisionNameSearcher revisionNameSearcher;

    public ProxyRevisions(@NotNull final InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
        // The searcher receives the baseline revision read once, when this object is created.
        this.revisionNameSearcher = new RevisionNameSearcher(transaction.context().baselineRevision());
    }

    @Override
    @NotNull
    public RevisionSelector<Revision> getBy() {
        return new RevisionSelectorImpl<Revision>() {
            @Override
            @NotNull
            public Revision reference(@NotNull final RevisionReference selected) {
                // Final step of every id selection: the data service resolves repository name and
                // id, and the result is wrapped on this transaction.
                IRevision iRevision = dataService.getRevision(selected.repositoryName(), selected.id());
                return new ProxyRevision(iRevision, transaction);
            }

            @Override
            @NotNull
            public Revision dateOrBefore(@NotNull final Date date) {
                // Marks this selector finished and rejects a preset repository, because date
                // lookups take no repository name.
                checkAndFinishSelection();
                String revisionName = getRevisionNameOnDate(date);
                // A fresh selector from getBy() is needed, since this one was just marked finished
                // and its own id() would throw.
                return getBy().id(revisionName);
            }

            @Override
            @NotNull
            public Revision dateOrAfter(@NotNull final Date date) {
                checkAndFinishSelection();
                // The search runs as the system user, and its result becomes the id for the fresh
                // selector below.
                String revisionName = securityService.doAsSystemUser(new PrivilegedAction<String>() {
                    @Override
                    public String run() {
                        return revisionNameSearcher.getRevisionNameAfterOrOnDate(date);
                    }
                });
                return getBy().id(revisionName);
            }
        };
    }

    @NotNull
    private String getRevisionNameOnDate(@NotNull final Date date) {
        return securityService.doAsSystemUser(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return revisionNameSearcher.getRevisionNameBeforeOrOnDate(date);
            }
        });
    }

    @Override
    @NotNull
    public Revision getRevision(@NotNull final JSDate date) {
        // Asks the default repository for its state at the given date.
        IRepositoryReadOnlyConnection readOnlyConnection = repositoryService.getReadOnlyConnection("default");
        String revisionName = readOnlyConnection.getRepositoryState(date.getDate());
        String baseline = dataService.getCurrentBaselineRevision();

        // With revisions ordered 90 < 100 < 120 and baseline 100, a state of 120 compares greater
        // and is replaced by 100, while a state of 90 stays 90. A null baseline or a null state
        // leaves the name unchanged.
        if (baseline != null && revisionName != null && readOnlyConnection.getRepositoryInfo().compareRevisions(baseline, revisionName) < 0) {
            revisionName = baseline;
        }
        // notNull is applied to the name before selection, covering a null state with no baseline
        // to replace it.
        return getBy().id(ObjectUtils.notNull(revisionName));
    }

    @NotNull
    @Override
    public Comparator<String> comparator(@Nullable String repositoryName) {
        // A null, empty or blank name falls back to the default repository.
        if (StringUtils.isEmptyTrimmed(repositoryName)) {
            repositoryName = "default";
        }
        IRepositoryInfo repository = repositoryService.getRepository(repositoryName);
        return repository.getRevisionComparator();
    }

    @Override
    @NotNull
    public Revision getLatestRevision() {
        IRepositoryReadOnlyConnection readOnlyConnection = repositoryService.getReadOnlyConnection("default");
        // Takes the last revision touching the repository root path, then applies the same
        // baseline cap as getRevision.
        String latestRevisionID = repositoryService.getConnection("default").getLastRevision(Location.getLocation("/"));
        String baseline = dataService.getCurrentBaselineRevision();

        if (baseline != null && latestRevisionID != null && readOnlyConnection.getRepositoryInfo().compareRevisions(baseline, latestRevisionID) < 0) {
            latestRevisionID = baseline;
        }
        return getBy().id(ObjectUtils.notNull(latestRevisionID));
    }
}
