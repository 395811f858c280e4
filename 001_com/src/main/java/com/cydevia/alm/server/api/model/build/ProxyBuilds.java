/*
 * Looks up builds for a transaction. getBy returns a selector; its ids method checks the arguments
 * and calls reference, which resolves the build through the tracker service and wraps it in a
 * ProxyBuild bound to this transaction.
 */
package com.cydevia.alm.server.api.model.build;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.model.build.Build;
import com.cydevia.alm.shared.api.model.build.BuildReference;
import com.cydevia.alm.shared.api.model.build.BuildSelector;
import com.cydevia.alm.shared.api.model.build.Builds;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import org.jetbrains.annotations.NotNull;

public class ProxyBuilds implements Builds {

    /**
     * The tracker service is looked up from the platform once, when each instance is constructed.
     */
    private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyBuilds(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public BuildSelector<Build> getBy() {
        // A new anonymous selector is created on each call. It shares this instance's transaction
        // and tracker service.
        return new BuildSelectorImpl<Build>() {
            @NotNull
            @Override
            public Build reference(@NotNull BuildReference selected) {
                return new ProxyBuild(getIBuild(selected), transaction);
            }
        };
    }

    @NotNull
    protected IBuild getIBuild(@NotNull BuildReference reference) {
        IProject project = trackerService.getProjectsService().getProject(reference.projectId());
        IObjectId id = ObjectId.getCrossContextObjectId(project.getContextId(), LocalId.getLocalId("Build", reference.id()));
        return (IBuild) trackerService.getDataService().getInstance(id);
    }

}
