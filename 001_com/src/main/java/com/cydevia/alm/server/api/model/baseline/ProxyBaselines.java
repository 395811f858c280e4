/*
 * The entry point for baselines within a transaction: look one up by reference, check whether it
 * exists, or search by query. Lookup turns the project id into that project's context, builds a
 * cross-context object id of type "Baseline" from it, and fetches the instance from the tracker's
 * data service. Existence means the fetched instance is not unresolvable. Results are returned as
 * ProxyBaseline objects tied to this transaction. Only searchBaseline checks the transaction
 * itself; getBy relies on the ProxyBaseline constructor, and exists does not check it.
 */
package com.cydevia.alm.server.api.model.baseline;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.model.baseline.Baseline;
import com.cydevia.alm.shared.api.model.baseline.BaselineReference;
import com.cydevia.alm.shared.api.model.baseline.BaselineSelector;
import com.cydevia.alm.shared.api.model.baseline.internal.InternalBaselines;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyBaselines implements InternalBaselines {

    /**
     * The tracker service is looked up from the platform each time a ProxyBaselines is created.
     */
    private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyBaselines(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public BaselineSelector<Baseline> getBy() {
        return new BaselineSelectorImpl<Baseline>() {
            @Override
            @NotNull
            public Baseline reference(@NotNull BaselineReference selected) {
                IBaseline iBaseline = getIBaseline(selected);
                // The ProxyBaseline constructor fails if the transaction has already finished.
                return new ProxyBaseline(iBaseline, transaction);
            }
        };
    }

    @Override
    @NotNull
    public IterableWithSize<Baseline> searchBaseline(@Nullable String query, @Nullable String sort, int resultLimit) {
        transaction.checkNotFinished();
        // Query, sort and limit are passed unchanged to a search over "Baseline" instances.
        return wrapBaselines(this.trackerService.getDataService().searchInstances("Baseline", query,
                sort, resultLimit));
    }

    @NotNull
    private IterableWithSize<Baseline> wrapBaselines(@NotNull Iterable<IBaseline> baselines) {
        // Results are wrapped one at a time, each bound to this transaction.
        return new LazyWrappingIterable<IBaseline, Baseline>(new StrictListImpl<IBaseline>(baselines)) {

            @Override
            @NotNull
            protected Baseline wrap(@NotNull IBaseline element) {
                return new ProxyBaseline(element, transaction);
            }
        };
    }

    @Override
    @NotNull
    public BaselineSelector<Boolean> exists() {
        return new BaselineSelectorImpl<Boolean>() {
            @Override
            @NotNull
            public Boolean reference(@NotNull BaselineReference selected) {
                IBaseline iBaseline = getIBaseline(selected);
                // The fetched instance is used without a null check, and existence is judged
                // solely by its unresolvable flag.
                return !iBaseline.isUnresolvable();
            }
        };
    }

    @NotNull
    private IBaseline getIBaseline(@NotNull BaselineReference selected) {
        // The project is resolved by id only to obtain its context id for the object id below.
        IProject project = this.trackerService.getProjectsService().getProject(selected.projectId());
        // The local id pairs the "Baseline" type with the selected id, scoped to the project's
        // context.
        IObjectId objectId = ObjectId.getCrossContextObjectId(project.getContextId(),
                LocalId.getLocalId("Baseline", selected.id()));
        IBaseline iBaseline = (IBaseline) this.trackerService.getDataService().getInstance(objectId);
        return iBaseline;
    }

}
