/*
 * Builds folder lists, and single folders, for a project or, when no project is given, for the
 * global default context. Each folder is named after a space. Its title comes from the space's
 * "Home" rich page, otherwise from its "Home" wiki page, otherwise it stays null, and the default
 * space then gets a localized title. A folder list combines the spaces reported by the wiki
 * service accessor with any further spaces from TreeProviderUtils. The list is then sorted
 * case-insensitively by title or name, and the default space is moved to the front. The only state
 * is the data and project services passed to the constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.model.Project;
import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IFolderManager;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.model.Folder;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderManager implements IFolderManager {

    @NotNull
    private final IDataService dataService;

    @NotNull
    private final IProjectService projectService;

    public FolderManager(@NotNull IDataService dataService, @NotNull IProjectService projectService) {
        this.dataService = dataService;
        this.projectService = projectService;
    }

    /**
     * A null space id means the default space "_default". Pages are looked up in the project's
     * context, or in the global "default" context when there is no project. The rich page is tried
     * before the wiki page, and the first one that resolves supplies the title and project. When
     * neither resolves, the folder keeps the passed project, which may be null.
     */
    @NotNull
    private IFolder getFolderImpl(@Nullable IProject project, @Nullable String spaceId) {
        String t_spaceId = (spaceId == null) ? "_default" : spaceId; // default space if not set
        IContextId contextId = null;
        if (project != null) {
            contextId = project.getContextId();
        } else {
            contextId = ContextId.getGlobalContextId("default");
        }

        IRichPage richpage = getRichPage(contextId, t_spaceId, "Home");
        if (!richpage.isUnresolvable()) {
            return createFolder(t_spaceId, richpage.getTitle(), richpage.getProject());
        } else {
            IWikiPage wikipage = getWikiPage(contextId, t_spaceId, "Home");
            if (!wikipage.isUnresolvable()) {
                return createFolder(t_spaceId, wikipage.getTitle(), wikipage.getProject());
            } else {
                return createFolder(t_spaceId, null, project);
            }
        }
    }

    @NotNull
    private IWikiPage getWikiPage(@NotNull IContextId ctxId, @NotNull String space, @NotNull String pageName) {
        return getPage(ctxId, "WikiPage", space, pageName);
    }

    @NotNull
    private IRichPage getRichPage(@NotNull IContextId ctxId, @NotNull String space, @NotNull String pageName) {
        return getPage(ctxId, "RichPage", space, pageName);
    }

    /**
     * Builds a cross-context object id for page pageName inside the space's module folder and
     * casts the data service's instance to the caller's page type; resolvability is checked by the
     * callers.
     */
    @NotNull
    private <T extends IPObject> T getPage(@NotNull IContextId ctxId, @NotNull String proto, @NotNull String space, @NotNull String pageName) {
        ILocalId spaceId = LocalId.getLocalId("moduleFolder", space);
        ILocalId pageId = LocalId.getLocalIdWithContainer(proto, spaceId, pageName);
        IObjectId p = ObjectId.getCrossContextObjectId(ctxId, pageId);

        return (T) dataService.getInstance(p);
    }

    /**
     * Only a Project yields a project id; any other group entity leaves project and projectId
     * null, so the spaces returned are those reported for a null id.
     */
    @NotNull
    private List<IFolder> getFoldersImpl(@NotNull IGroupEntity projectOrGroup) {
        String projectId = null;
        IProject project = null;
        if (projectOrGroup instanceof Project) {
            project = (IProject) projectOrGroup;
            projectId = ((Project) projectOrGroup).getId();
        }

        List<IFolder> folders = new LinkedList<IFolder>();

        Collection<String> spaces = TreeProviderUtils.getWikiServiceAccessor().getSpaces(projectId);
        for (String space : spaces) {
            folders.add(getFolderImpl(project, space));
        }

        // Spaces already handled above are removed so that each space produces exactly one folder;
        // these remaining spaces get no page lookup, and only the default space among them
        // receives a title.
        ArrayList<String> restOfSpaces = TreeProviderUtils.getSpaces(projectId);
        restOfSpaces.removeAll(spaces);
        for (String space : restOfSpaces) {
            folders.add(createFolder(space, null, project));
        }

        sortFolderByTitle(folders);
        return folders;
    }

    @NotNull
    private Folder createFolder(@NotNull String name, @Nullable String title, @Nullable IProject project) {
        if ((title == null) && ObjectUtils.equalsWithNull(name, "_default")) {
            title = Localization.getString("definition.defaultSpace");
        }
        return new Folder(name, title, project);
    }

    /**
     * Example: folders titled "beta" and "Alpha" plus the "_default" space sort case-insensitively
     * by title or name. The first folder named "_default" is then moved to index 0, giving
     * default, Alpha, beta.
     */
    private void sortFolderByTitle(@NotNull List<IFolder> folders) {
        Collections.sort(folders, new Comparator<IFolder>() {
            public int compare(IFolder o1, IFolder o2) {
                return o1.getTitleOrName().compareToIgnoreCase(o2.getTitleOrName());
            }
        });
        IFolder defaultFolder = null;
        for (int i = 0; i < folders.size(); i++) {
            if ("_default".equals(folders.get(i).getName())) {
                defaultFolder = folders.remove(i);
                break;
            }
        }
        if (defaultFolder != null) {
            folders.add(0, defaultFolder);
        }
    }

    /**
     * A null project id lists folders for the root project group instead of a single project.
     */
    @NotNull
    public List<IFolder> getFolders(@Nullable String projectId) {
        return getFoldersImpl(projectId != null ? (IGroupEntity) projectService.getProject(projectId) : (IGroupEntity) projectService.getRootProjectGroup());
    }

    @NotNull
    public IFolder getFolder(@Nullable String projectId, @NotNull String name) {
        return getFolderImpl(projectId != null ? projectService.getProject(projectId) : null, name);
    }
}
