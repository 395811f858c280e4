// Stand-in for the host's wiki service accessor (its wiki plug-in sets it on the web front's wiki tree), which is not part
// of this project: a space is a folder below "_wiki" of its project (of the repository root without a project), as the web
// front's administration creates and deletes spaces, or a space that wiki pages name; the pages are the data service's
// WikiPage objects, their wiki markup kept as plain text (storage(): the wiki's storage accessor); an old-style module's page,
// in the space "_modules", is the page.xml of its folder.
package com.cydevia.alm.server;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.PageDocumentInfo;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PlainWikiService implements WikiTreeProvider.IWikiServiceAccessor {

    /** The project name the web front's search gives for the pages of the repository root. */
    private static final String REPOSITORY_ROOT = "repo_root_as_project_name";

    /** The space of old-style modules' pages, each the page.xml of its module. */
    private static final String MODULES_SPACE = "_modules";

    private final ITrackerService trackerService;
    private final IRepositoryService repositoryService;

    PlainWikiService(ITrackerService trackerService, IRepositoryService repositoryService) {
        this.trackerService = trackerService;
        this.repositoryService = repositoryService;
    }

    @Override
    @NotNull
    public Collection<String> getSpaces(@Nullable String projectId) {
        // With a project id, spaces are looked for in that project's folder. Without one, they are
        // looked for under the root of the repository "default".
        ILocation wiki = (projectId != null ? trackerService.getTrackerProject(projectId).getLocation()
                : Location.getLocationWithRepository("default", "/")).append("_wiki");
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(wiki);
        // The insertion order puts folder spaces first, in the order the repository lists them,
        // then spaces named only by pages, each name once.
        LinkedHashSet<String> spaces = new LinkedHashSet<>();
        if (connection.exists(wiki)) {
            for (ILocation location : connection.getSubLocations(wiki, false)) {
                if (connection.isFolder(location)) {
                    spaces.add(location.getLastComponent());
                }
            }
        }
        // own maps a null project to the repository root, so only pages without a project are read
        // here, not the pages of every project.
        for (IWikiPage page : pages(own(projectId), null, null, null)) {
            spaces.add(page.getSpaceId());
        }
        return new ArrayList<>(spaces);
    }

    @Override
    public Collection<PageDocumentInfo> getPages(String projectId, String spaceId) {
        List<PageDocumentInfo> pages = new ArrayList<>();
        for (IWikiPage page : pages(own(projectId), spaceId, null, null)) {
            pages.add(new PageDocumentInfo(page.getPageName(), page.getTitle()));
        }
        return pages;
    }

    /** The page's data; an empty map where the space has no such page. */
    @Override
    public Map<String, Object> getPage(String projectId, String spaceId, String pageName) {
        IWikiPage page = page(projectId, spaceId, pageName);
        // A new mutable map is returned each time, also when the page is missing.
        return page == null ? new HashMap<String, Object>() : info(page);
    }

    /** As the web front's search calls it: the pages of the project and space (all where null) that the query finds. */
    @Override
    public List<Map<String, Object>> searchPages(String projectId, String spaceId, String query, String sortKey, int limit) {
        List<Map<String, Object>> found = new ArrayList<>();
        // The project id is passed as given: null reads all projects, and the root's search name
        // reads only pages without a project.
        for (IWikiPage page : pages(projectId, spaceId, query, sortKey)) {
            // The limit is checked before each add. A limit of 0 gives an empty list, and a
            // negative limit never equals the size, so every page found is returned.
            if (found.size() == limit) {
                break;
            }
            found.add(info(page));
        }
        return found;
    }

    @Override
    public void updateWikiPageTitle(@Nullable String projectId, @Nullable String spaceId, @NotNull String pageName, @Nullable String newTittle) {
        IWikiPage page = page(projectId, spaceId, pageName);
        if (page == null) {
            throw new IllegalArgumentException("No wiki page " + pageName + " in space " + spaceId + " of " + projectId);
        }
        page.setValue(IWikiPage.KEY_TITLE, newTittle);
        page.save();
    }

    /** The wiki pages' contents (wiki markup kept as plain text), as the web front's wiki service reads and writes them. */
    WikiDataServiceImpl.WikiStorageAccessor storage() {
        return new WikiDataServiceImpl.WikiStorageAccessor() {

            /** As the web front calls it: the content of the project's (null: the repository's) page; empty where there is none. */
            @Override
            public String loadPageContent(String projectId, String spaceId, String pageName) {
                // This branch is taken only with a project. "_modules" without a project is looked
                // up among the wiki pages like any other space.
                if (MODULES_SPACE.equals(spaceId) && projectId != null) {
                    // an old-style module's page: the content of the page.xml in the module's folder below the project's modules
                    ILocation file = trackerService.getTrackerProject(projectId).getLocation().append(CydeviaProperties.MODULES_DIR_OLD)
                            .append(pageName).append("page.xml");
                    IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(file);
                    try {
                        // The result is "" where page.xml is missing or has no content element. A
                        // file that cannot be read or parsed throws IllegalStateException.
                        return connection.exists(file) ? DOMHelper.getElementValue(DOMHelper.parseDocument(connection.getContent(file), null)
                                .getDocumentElement(), "content", "") : "";
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot read " + file, e);
                    }
                }
                IWikiPage page = page(projectId, spaceId, pageName);
                // A missing page and a page with no homepage content both read as "".
                Text content = page == null ? null : page.getHomepageContent();
                return content == null ? "" : content.getContent();
            }

            /** As the web front calls it: the page's title and content saved, the page made by the current user where there is none. */
            @Override
            public void savePageContent(String projectId, String spaceId, String pageName, @Nullable String title, String content) {
                IWikiPage page = page(projectId, spaceId, pageName);
                // Author, project, space and page name are set only on a new page. An existing
                // page keeps its own.
                if (page == null) {
                    page = (IWikiPage) trackerService.getDataService().createInstance(IWikiPage.PROTO);
                    // A page made without a project id belongs to the repository root.
                    if (projectId != null) {
                        page.setValue("project", trackerService.getTrackerProject(projectId));
                    }
                    page.setValue(IWikiPage.KEY_SPACEID, spaceId);
                    page.setValue(IWikiPage.KEY_PAGENAME, pageName);
                    page.setValue(IWikiPage.KEY_AUTHOR, trackerService.getTrackerUser(trackerService.getDataService().getSecurityService().getCurrentUser()));
                }
                page.setValue(IWikiPage.KEY_TITLE, title);
                // Null content clears the homepage content, which loadPageContent then reads as
                // "".
                page.setValue(IWikiPage.KEY_HOMEPAGECONTENT, content == null ? null : Text.plain(content));
                page.save();
            }

            /** No caller. */
            @Override
            public void updateWikiPageTitle(@Nullable String location, @Nullable String name, @NotNull String title, @Nullable String type) {
                throw new UnsupportedOperationException("updateWikiPageTitle of the wiki storage");
            }
        };
    }

    @Nullable
    private IWikiPage page(String projectId, String spaceId, String pageName) {
        // The first page of that name wins. With a null space it is searched for across all
        // spaces.
        for (IWikiPage page : pages(own(projectId), spaceId, null, null)) {
            if (page.getPageName().equals(pageName)) {
                return page;
            }
        }
        return null;
    }

    /** The project id as the search names it: the repository root's pages where there is none. */
    private static String own(@Nullable String projectId) {
        return projectId == null ? REPOSITORY_ROOT : projectId;
    }

    /**
     * The wiki pages of the project (of the repository root for its search name; of all where null) and of the space (all
     * where null; "_default" where blank) that the query finds (all where null).
     */
    private List<IWikiPage> pages(@Nullable String projectId, @Nullable String spaceId, @Nullable String query, @Nullable String sortKey) {
        // Only blank space ids such as "" or "  " are replaced. Others are kept untrimmed, so " a
        // " matches only a space id of " a ".
        String space = spaceId == null ? null : spaceId.trim().isEmpty() ? "_default" : spaceId;
        // The query is wrapped in parentheses so it stays one term, e.g. "a OR b" becomes "(a OR
        // b)". A null query becomes "", which is passed as the search for all pages.
        IPObjectList<IWikiPage> all = trackerService.getDataService().searchInstances(IWikiPage.PROTO, query == null ? "" : "(" + query + ")", sortKey);
        List<IWikiPage> pages = new ArrayList<>();
        for (IWikiPage page : all) {
            boolean inProject = projectId == null || (REPOSITORY_ROOT.equals(projectId) ? page.getProjectId() == null
                    : projectId.equals(page.getProjectId()));
            // Unresolvable pages are always dropped, whatever the filters.
            if (!page.isUnresolvable() && inProject && (space == null || space.equals(page.getSpaceId()))) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** The page's data under the names the web front reads. */
    private Map<String, Object> info(IWikiPage page) {
        // The space titles come from the folder the folder manager gives for the page's project
        // and space.
        IFolder space = trackerService.getFolderManager().getFolder(page.getProjectId(), page.getSpaceId());
        Map<String, Object> info = new HashMap<>();
        info.put("name", page.getPageName());
        info.put("space", page.getSpaceId());
        info.put("project", page.getProjectId());
        // The KEY_ names are not declared in this class, so they come from the accessor interface
        // it implements.
        info.put(KEY_TITLE, page.getTitle());
        info.put(KEY_TITLE_OR_NAME, page.getTitleOrName());
        info.put(KEY_SPACE_TITLE, space.getTitle());
        info.put(KEY_SPACE_TITLE_OR_NAME, space.getTitleOrName());
        info.put("created", page.getCreated());
        info.put("updated", page.getUpdated());
        // A page without an author or updater gives null, not an id.
        info.put("author", page.getAuthor() == null ? null : page.getAuthor().getId());
        info.put("updatedBy", page.getUpdatedBy() == null ? null : page.getUpdatedBy().getId());
        info.put("revision", page.getLastRevision());
        return info;
    }
}
