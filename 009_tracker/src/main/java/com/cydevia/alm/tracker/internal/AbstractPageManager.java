/*
 * Turns a page selection (project, space path, page name and optional revision) into a persistent
 * object of type T and reports whether that page exists. Subclasses supply the prototype, file
 * name, class name, pages directory and a fallback file check. getPageImpl builds a local id and a
 * context id, has the engine's object resolver turn them into a URI, and loads the instance
 * through the data service. To find the page file it walks getPagesRoot, then
 * getPageFolderAbsoluteLocation, then getLocalIdWithCheck.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IRichPageSelector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.document.DocumentStorage;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPageManager<T extends IPObject> {
    
    protected final @NotNull IPersistenceEngine engine;
    protected final @NotNull IDataService dataService;
    protected final @NotNull ITrackerService trackerService;
    protected final @NotNull IRepositoryService repoService;
    
    public AbstractPageManager(@NotNull IPersistenceEngine engine, @NotNull ITrackerService trackerService, @NotNull IRepositoryService repoService) {
        this.engine = engine;
        this.dataService = trackerService.getDataService();
        this.trackerService = trackerService;
        this.repoService = repoService;
    }
    
    /**
     * Prototype name used to build the local id directly when the project is unresolvable.
     */
    abstract @NotNull String proto();
    
    abstract @NotNull String fileName();
    
    abstract @NotNull String className();
    
    abstract @NotNull ILocation pagesDirectory();
    
    /**
     * Fallback used by exists() only when the loaded page object is unresolvable.
     */
    abstract boolean checkFileExistance(@NotNull T page);
    
    /**
     * A selector that answers true for any page that resolves as a persistent object, and
     * otherwise defers to the subclass file check.
     */
    public @NotNull IRichPageSelector<Boolean> exists() {
        return new RichPageSelector<Boolean>() {
            @Override
            protected @NotNull Boolean selected(@NotNull SelectedRichPage selectedPage) {
                T page = getPageImpl(selectedPage);
                if (!page.isUnresolvable()) {
                    return true;
                }
                
                return checkFileExistance(page);
            }
        };
    }
    
    /**
     * The project branch uses the project's context; without a project id the page lives in the
     * global "default" context. Either way the URI comes from the engine's resolver and the
     * instance from the data service.
     */
    protected @NotNull T getPageImpl(@NotNull RichPageSelector.SelectedRichPage selectedPage) {
        ILocalId localId = null;
        IContextId contextId;
        String projectId = selectedPage.getProjectId(); 
        if (projectId != null) {
            IProject project = trackerService.getProjectsService().getProject(projectId);
            String specificProjectRevision = selectedPage.getRevision();
            if (specificProjectRevision != null) {
                // With a revision, the project itself is loaded as it was at that revision before
                // its state is checked.
                project = (IProject) project.getDataSvc().getVersionedInstance(project.getObjectId(), specificProjectRevision);
            }
            // For an unresolvable project the repository is not consulted. The id is assembled
            // from the prototype, a "moduleFolder" container keyed by the space path, and the page
            // name, then tagged with the revision, which may be null.
            if (project.isUnresolvable()) {
                localId = LocalId.getLocalIdWithContainer(
                        proto(),
                        LocalId.getLocalId("moduleFolder", selectedPage.getSpacePath()),
                        selectedPage.getPageName());
                localId = localId.setRevision(specificProjectRevision);
            } else {
                localId = getLocalIdWithCheck(selectedPage);
            }
            contextId = project.getContextId();
        } else {
            localId = getLocalIdWithCheck(selectedPage);
            contextId = ContextId.getGlobalContextId("default");
        }
        SubterraURI uri = engine.getObjectResolver().getSubterraURIForObjectId(contextId, localId);
        // Unchecked cast: the object type comes from the URI, so the caller's T must match what
        // the subclass's page URIs resolve to.
        return (T) dataService.getInstance(uri);
    }
    
    private @NotNull ILocalId getLocalIdWithCheck(@NotNull final RichPageSelector.SelectedRichPage selectedPage) {
        // Runs under the system user, so the existence check and id lookup below do not depend on
        // the current user's read rights.
        return (ILocalId) dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<ILocalId>() {
            @Override
            public ILocalId run() {
                ILocation location = getPageFolderAbsoluteLocation(selectedPage);
                location = location.append(fileName());
                // the rename map is consulted only when the page file is missing at this location
                boolean shouldUseRenameMap = !repoService.getReadOnlyConnection(location).exists(location);
                return DocumentStorage
                        .getModuleOrWikiPageLocalId(className(), pagesDirectory(),null, location, true, shouldUseRenameMap);
            }
        });
    }
    
    /**
     * Builds pages root, then space path, then page name, e.g. project root + pages directory +
     * "/Space/Page", and carries the selection's revision onto it.
     */
    protected @NotNull ILocation getPageFolderAbsoluteLocation(@NotNull RichPageSelector.SelectedRichPage selectedPage) {
        String revision = selectedPage.getRevision();
        ILocation location = getPagesRoot(selectedPage.getProjectId(), revision)
                .append(selectedPage.getSpacePath())
                .append(selectedPage.getPageName());
        
        if (revision != null) {
            location.setRevision(revision);
        }
        
        return location;
    }
    
    /**
     * With a project and a revision, the root comes from the "location" value of the project at
     * that revision. It is moved up two levels and pinned to that revision, so a stored location
     * /A/B/C yields /A. Without a revision it is the project's current location, and without a
     * project it is "/" of the "default" repository. The pages directory is appended in every
     * case.
     */
    protected @NotNull ILocation getPagesRoot(@Nullable String projectId, @Nullable String revision) {
        ILocation location;
        if (projectId != null) {
            IProject project = trackerService.getProjectsService().getProject(projectId);
            if (revision != null) {
                project = (IProject) dataService.getVersionedInstance(project.getObjectId(), revision);
                location = (ILocation) project.getValue("location");
                location = location.getParentLocation().getParentLocation().setRevision(revision);
                location = location.setRevision(revision);
            } else {
                location = project.getLocation();
            }
        } else {
            location = Location.getLocation("default", "/", revision);
        }
        return location.append(pagesDirectory());
    }
  
}
