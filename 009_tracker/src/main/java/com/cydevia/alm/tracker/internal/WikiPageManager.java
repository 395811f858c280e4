/*
 * Supplies the wiki-page settings to AbstractPageManager: the "WikiPage" prototype and class name,
 * the "page.xml" file name and the "_wiki" pages directory. Instances come only from create, which
 * looks up the persistence engine and repository service from the platform and passes them with
 * the tracker service to the base constructor. The existence check works by reading a page's
 * author, which loads the page content.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import org.jetbrains.annotations.NotNull;

public class WikiPageManager extends AbstractPageManager<IWikiPage> {

    /**
     * Location of the pages directory, built once per manager from the relative path "_wiki" and
     * returned by pagesDirectory.
     */
    private final ILocation DIR_LOCATION = Location.getLocation("_wiki");

    @NotNull
    public static WikiPageManager create(@NotNull ITrackerService trackerService) {
        IPersistenceEngine engine = PlatformContext.getPlatform().lookupService(IPersistenceEngine.class);
        IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        return new WikiPageManager(engine, trackerService, repoService);
    }

    private WikiPageManager(@NotNull IPersistenceEngine engine, @NotNull ITrackerService trackerService, @NotNull IRepositoryService repoService) {
        super(engine, trackerService, repoService);
    }

    @NotNull
    @Override
    String proto() {
        return "WikiPage";
    }

    @NotNull
    @Override
    String fileName() {
        return "page.xml";
    }

    @NotNull
    @Override
    String className() {
        return "WikiPage";
    }

    @NotNull
    @Override
    ILocation pagesDirectory() {
        return DIR_LOCATION;
    }

    @Override
    boolean checkFileExistance(@NotNull IWikiPage page) {
        try {
            // Reading the author loads the page content
            page.getAuthor();
        } catch (RuntimeException ex) {
            if (ex instanceof PermissionDeniedException) {
                return true;
            }
        }
        return false;
    }

}
