/*
 * Manages rich pages on top of AbstractPageManager, supplying the prototype name, file name, class
 * name and directory it needs through proto, fileName, className and pagesDirectory. Callers reach
 * pages through one-shot selectors. createRichPage fills a new instance with project, space, name
 * and the current user as author. getRichPage delegates to getPageImpl. getSpaces and getRichPages
 * run with system-user rights and either list the space folders under the pages root or search
 * pages by location.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IRichPageManager;
import com.cydevia.alm.tracker.IRichPageSelector;
import com.cydevia.alm.tracker.ISpaceSelector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageManager extends AbstractPageManager<IRichPage> implements IRichPageManager {

    public RichPageManager(@NotNull IPersistenceEngine engine, @NotNull ITrackerService trackerService, @NotNull IRepositoryService repoService) {
        super(engine, trackerService, repoService);
    }

    @Override
    @NotNull
    public IRichPageSelector<IRichPage> createRichPage() {
        return new RichPageSelector<IRichPage>() {

            @Override
            @NotNull
            protected IRichPage selected(@NotNull SelectedRichPage selectedPage) {
                // The project is set only for a non-null project id, so a global page is created
                // without one. The author is the tracker user for whoever is current at the time
                // of the call.
                IRichPage newRichPage = (IRichPage) dataService.createInstance("RichPage");
                String projectId = selectedPage.getProjectId();
                if (projectId != null) {
                    newRichPage.setValue("project", trackerService.getTrackerProject(projectId));
                }
                newRichPage.setValue("spaceId", selectedPage.getSpacePath());
                newRichPage.setValue("pageName", selectedPage.getPageName());
                newRichPage.setValue("author", trackerService.getTrackerUser(dataService.getSecurityService().getCurrentUser()));
                return newRichPage;
            }
        };
    }

    @Override
    @NotNull
    public IRichPageSelector<IRichPage> getRichPage() {
        return new RichPageSelector<IRichPage>() {

            @Override
            @NotNull
            protected IRichPage selected(@NotNull SelectedRichPage selectedPage) {
                return getPageImpl(selectedPage);
            }
        };
    }

    @Override
    @NotNull
    public Collection<String> getSpaces(@Nullable final String projectId) {
        // Runs as the system user, so the listing does not depend on the caller's read rights.
        return (Collection<String>) dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                return getSpacesImpl(projectId);
            }
        });
    }

    @NotNull
    protected Collection<String> getSpacesImpl(@Nullable final String projectId) {
        ILocation root = getPagesRoot(projectId, null);
        IFileStorage storage = engine.getFileStorage();

        try {
            List<String> spaces = new ArrayList<String>();
            // Only folder entries count as spaces and each is reported by its last path component;
            // file entries under the root are skipped.
            Collection<ILocation> locations = storage.getSubLocations(root, false);
            for (ILocation location : locations) {
                if (storage.isFolder(location)) {
                    spaces.add(location.getLastComponent());
                }
            }
            return spaces;
        } catch (PersistenceException e) {
            // Logs the root that failed, then rethrows the checked PersistenceException wrapped as
            // an unchecked WrapperException.
            Logger.getLogger(this).error("Can't get the sublocations of : " + root);
            throw new WrapperException(e);
        }
    }

    @Override
    @NotNull
    public ISpaceSelector<Collection<IRichPage>> getRichPages() {
        return new SpaceSelector<Collection<IRichPage>>() {

            @Override
            @NotNull
            protected Collection<IRichPage> selected(@NotNull final SelectedSpace selectedSpace) {
                return (Collection<IRichPage>) dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
                    @Override
                    public Object run() {
                        return getRichPagesImpl(selectedSpace.getProjectId(), selectedSpace.getSpacePath());
                    }
                });
            }
        };
    }

    @NotNull
    protected Collection<IRichPage> getRichPagesImpl(@Nullable final String projectId, @NotNull String spacePath) {
        // Pages are matched by the grandparent of their location being the serialized space
        // location, and results are ordered by pageName.
        String spaceLocation = getSpaceLocation(projectId, spacePath).serialize();
        String query = "(location.grandparent:\"" + spaceLocation + "\")";
        return trackerService.getDataService().searchInstances("RichPage", query, "pageName");
    }

    @NotNull
    private ILocation getSpaceLocation(@Nullable final String projectId, String spacePath) {
        return getPagesRoot(projectId, null).append(spacePath);
    }

    @Override
    @NotNull
    String proto() {
        return "RichPage";
    }

    @Override
    @NotNull
    String fileName() {
        return "page.xml";
    }

    @Override
    @NotNull
    String className() {
        return "RichPage";
    }

    @Override
    @NotNull
    ILocation pagesDirectory() {
        return CydeviaProperties.RICHPAGE_DIR_NAME;
    }

    /**
     * Reading the author forces the page to load. The method returns true only when that load
     * throws PermissionDeniedException. A normal load returns false, and so does any other runtime
     * exception, which is swallowed.
     */
    @Override
    boolean checkFileExistance(@NotNull IRichPage page) {
        try {
            page.getAuthor(); // To trigger load
        } catch (RuntimeException ex) {
            if (ex instanceof PermissionDeniedException) {
                return true; // page exists but user has no proper permissions
            }
        }
        return false;
    }
}
