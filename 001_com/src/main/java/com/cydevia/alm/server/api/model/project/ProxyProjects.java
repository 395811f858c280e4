/*
 * Gives transaction-bound access to projects: a selector that loads a project at a requested
 * revision, and the ids of projects visible in a scope. Loading goes through the tracker service,
 * looked up from the platform once per instance. Each loaded project is wrapped as a ProxyProject
 * bound to this collection's transaction.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.services.bubble.AbstractListBubbleFactory;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.ProjectSelector;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.model.project.internal.InternalProjects;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyProjects extends ProxyModelObjectsBase<Project, ProjectReference> implements InternalProjects {
    /**
     * The lookup runs in the field initializer, before the constructor body, once for each
     * ProxyProjects.
     */
    private ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyProjects(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.Project;
    }

    @Override
    @NotNull
    public String getOldApiPrototype() {
        return "Project";
    }

    @Override
    @NotNull
    public ProjectSelector<InternalProject> getBy() {
        return new ProjectSelectorImpl<InternalProject>() {
            @Override
            @NotNull
            public InternalProject reference(@NotNull ProjectReference reference) {
                // The tracker project for the id comes first; its data service then loads the
                // project object at the reference's requested revision.
                ITrackerProject trackerProject = trackerService.getTrackerProject(reference.id());
                IProject project = (IProject)trackerProject.getDataSvc().getVersionedInstance(trackerProject.getObjectId(), reference.requestedRevision());
                return new ProxyProject(project, transaction);
            }
        };
    }

    @Override
    @NotNull
    public Iterable<String> getProjectIdsVisibleToUserIn(@Nullable Scope scope) {
        if(scope == null) {
            // A null scope means the global scope created from the transaction's context.
            scope = transaction.context().createScope().global();
        }
        // The scope must be a ScopeImpl for this cast; ids are added in the iteration order of the
        // returned set and handed back as an immutable list.
        Set<IProject> projects = AbstractListBubbleFactory.getProjectsForScope(((ScopeImpl)scope).getOldScope());
        StrictListImpl<String> result = new StrictListImpl<String>();
        for(IProject project : projects) {
            result.add(project.getId());
        }
        return result.toImmutable();
    }
}
