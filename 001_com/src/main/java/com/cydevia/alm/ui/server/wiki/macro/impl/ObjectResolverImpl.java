/*
 * Resolves identifiers written in macros into platform objects: project groups, tracker projects,
 * test runs, plans, enumerations and documents. It also answers read and create permission checks.
 * The data and tracker services are looked up from the platform, and the test management service
 * is injected by Guice, all while the instance is built. Every method can therefore be called as
 * soon as construction returns. getTestRun and getPlan take an optional revision, and getTestRun
 * uses the current test run when it is null.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.server.wiki.macro.ObjectResolver;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectResolverImpl implements ObjectResolver {
    /**
     * Resolved once per instance. Both lookups run in field initializers, before the constructor
     * body.
     */
    private final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private ITestManagementService testService;
    
    public ObjectResolverImpl() {
        // Injects members into this already-created object from the global injector, which calls
        // setTestCaseService. Without this, getTestRun would have no service to call.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }
    
    @Inject
    public void setTestCaseService(ITestManagementService testService) {
        this.testService = testService;
    }
    
    /**
     * @see com.cydevia.alm.ui.server.wiki.macro.ObjectResolver#getProjectGroup(String)
     */
    @Override
    @Nullable
    public IProjectGroup getProjectGroup(@NotNull final String groupId) {
        // The group id becomes a location in the "default" repository with no revision; for
        // example, "g1" gives the path "/g1".
        return trackerService.getProjectsService().getProjectGroupAtLocation(getLocation(groupId, null));
    }
    
    @NotNull
    private static ILocation getLocation(@NotNull final String id, @Nullable final String revision) {
        // Prefixes the id with a slash and pairs it with the "default" repository name and the
        // optional revision.
        return Location.getLocation("default", new StringBuilder().append("/").append(id).toString(), revision);
    }
    
    @Override
    @Nullable
    public ITrackerProject getTrackerProject(@NotNull final String projectId) {
        return trackerService.getTrackerProject(projectId);
    }
    
    @Override
    @Nullable
    public ITestRun getTestRun(@NotNull final String projectId, @NotNull final String id, @Nullable final String revision) {
        // Looks up the current test run first. When a revision is given, it replaces that with the
        // stored version of the same object id, read from the data service.
        ITestRun testRun = testService.getTestRun(projectId, id);
        if (revision != null) {
            testRun = (ITestRun) dataService.getVersionedInstance(testRun.getObjectId(), revision);
        }
        return testRun;
    }

    @Override
    @NotNull
    public IPlan getPlan(@NotNull final String projectId, @NotNull final String id, @Nullable final String revision) {
        // Passes the revision straight through to the planning manager.
        return trackerService.getPlanningManager().getPlan(projectId, id, revision);
    }
    
    /**
     * @see com.cydevia.alm.ui.server.wiki.macro.ObjectResolver#canRead(IPObject)
     */
    @Override
    public boolean canRead(@NotNull final IPObject object) {
        // Both canRead overloads defer to the data service's persistence policy: this one for a
        // concrete object, the other for instances of a prototype within a context.
        return dataService.getPersistencePolicy().canReadInstance(object);
    }
    
    /**
     * @see com.cydevia.alm.ui.server.wiki.macro.ObjectResolver#canRead(java.lang.String, IContextId)
     */
    @Override
    public boolean canRead(@NotNull final String prototypeName, @NotNull final IContextId contextId) {
        return dataService.getPersistencePolicy().canReadInstances(prototypeName, contextId);
    }
    
    /**
     * @see com.cydevia.alm.ui.server.wiki.macro.ObjectResolver#getEnumeration(String, String)
     */
    @Override
    @Nullable
    public IEnumeration getEnumeration(@Nullable final String projectId, @NotNull final String id) {
        // A missing project id or an unknown project yields null rather than an exception, for
        // example when a macro names no project.
        if (projectId == null) {
            return null;
        }
        ITrackerProject project = getTrackerProject(projectId);
        if (project == null) {
            return null;
        }
        // TypeFactory turns the enum id into an enum type, which is resolved in the project's
        // context, so the same id can give different options in different projects.
        return dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(id), project.getContextId());
    }
    
    @Override
    @Nullable
    public IModule getDocument(@NotNull final String projectId, @Nullable final String spaceName, @NotNull final String documentName, @Nullable final String revision) {
        // The annotations are not enforced at runtime, so nulls are rejected here with
        // IllegalArgumentException.
        if (projectId == null) {
            throw new IllegalArgumentException("projectId is null");
        }
        if (documentName == null) {
            throw new IllegalArgumentException("documentName is null");
        }
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        String correctSpaceName = spaceName;
        // A null, empty or whitespace-only space name falls back to "_default". For example, space
        // "  " with document "Spec" resolves to "Spec" appended to the "_default" location.
        if (correctSpaceName == null || correctSpaceName.trim().isEmpty()) {
            correctSpaceName = "_default";
        }
        ILocation location = Location.getLocation(correctSpaceName).append(documentName);
        return trackerService.getModuleManager().getModule(project, location);
    }
    
    /**
     * @see com.cydevia.alm.ui.server.wiki.macro.ObjectResolver#canCreatePlans(IContextId)
     */
    @Override
    public boolean canCreatePlans(@NotNull final IContextId contextId) {
        // Checks creation rights for the "Plan" prototype within the given context.
        return dataService.getPersistencePolicy().canCreateInstances("Plan", contextId);
    }
}
