/*
 * Finds script widgets stored as folders in the "default" repository, at the page's project
 * location and at the global root, optionally pinned to one revision. All repository reads run as
 * the system user. getWidgetIds loads every widget once into the shared widgets map and then
 * serves ids from it. getWidget uses that map once it has been loaded; before that, it probes the
 * project folder and then the global folder for the single id, without storing the result. In both
 * paths, a project widget takes precedence over a global widget with the same id.
 */
package com.cydevia.alm.server.api.model.rp.widget.script;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds script widgets stored as folders under ".cydevia/pages/widgets/", at project level and at
 * global level.
 */
public class SvnScriptWidgets {

    /**
     * Appended to "/" for global widgets and to the project location for project widgets, so the
     * global root becomes "/.cydevia/pages/widgets/".
     */
    final static String relativePathInSvn = ".cydevia/pages/widgets/";
    
    /**
     * The platform services are looked up once per instance, when it is constructed.
     */
    @NotNull
    private IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    
    @NotNull
    private ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);

    @NotNull
    private IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);

    /**
     * When null, only global widgets are searched.
     */
    @Nullable
    private final String projectId;
    
    /**
     * When set, every root location is pinned to this revision by getRootLocation; when null,
     * locations are used unpinned.
     */
    @Nullable
    private final String revision;
    
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    
    /**
     * Filled only by readWidgetsImpl, with project widgets first and then any global widgets whose
     * ids are not yet present.
     */
    @NotNull
    private final StrictMap<String, SvnScriptWidget> widgets = new StrictMapImpl<String, SvnScriptWidget>();
    
    /**
     * Set only after both the project read and the global read have been merged into widgets.
     */
    private boolean widgetsRead;
    
    public SvnScriptWidgets(@Nullable String projectId, @Nullable String revision, @NotNull InternalReadOnlyTransaction transaction) {
        this.projectId = projectId;
        this.revision = revision;
        this.transaction = transaction;
    }
    
    @NotNull
    public Iterable<String> getWidgetIds() {
        if (!widgetsRead) {
            readWidgets();
        }
        return widgets.keySet();
    }
    
    @Nullable
    public RichPageWidget getWidget(@NotNull String id) {
        // Once all widgets are loaded, an id that is not in the map gives null and does not
        // trigger a repository probe.
        if (widgetsRead) {
            return widgets.get(id);
        } else if (widgets.containsKey(id)) {
            return widgets.get(id);
        } else {
            // A widget read here is not added to widgets, so repeated calls for the same id read
            // the repository each time.
            return readWidget(id);
        }
    }

    private void readWidgets() {
        // The Void action exists only to run readWidgetsImpl under system-user privileges, and it
        // returns null.
        securityService.doAsSystemUser(new PrivilegedAction<Void>() { public Void run() { readWidgetsImpl(); return null; } });
    }
    
    private void readWidgetsImpl() {
        if (projectId != null) {
            // Project widgets are merged first so that the duplicate check in
            // readWidgetsImpl(String) sees their ids when the global folder is read.
            widgets.putAll(readWidgetsImpl(projectId)); // project-specific widgets
        }
        widgets.putAll(readWidgetsImpl(null)); // global widgets
        widgetsRead = true;
    }

    @NotNull
    private StrictMap<String, SvnScriptWidget> readWidgetsImpl(@Nullable String projectId) {
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
        ILocation rootLocation = getRootLocation(projectId);
        StrictMap<String, SvnScriptWidget> result = new StrictMapImpl<String, SvnScriptWidget>();
        for (ILocation subLocation : connection.getSubLocations(rootLocation, false)) {
            String widgetId = subLocation.getLastComponent();
            // The id check uses the shared widgets map, not result, so a global folder whose name
            // matches an already loaded project widget is skipped. Entries that are not folders
            // are ignored.
            if (connection.isFolder(subLocation) && (!widgets.containsKey(widgetId))) { 
                // this.projectId is the page's project even when scanning the global folder, so
                // global widgets are also created in that project's context.
                SvnScriptWidget widget = new SvnScriptWidget(subLocation, this.projectId, transaction);
                // Folders that do not form a valid widget are left out of the result.
                if (widget.isValid()) {
                    result.put(widgetId, widget);
                }
            }
        }
        return result;
    }
    
    @Nullable
    private SvnScriptWidget readWidget(@NotNull final String id) {
        return securityService.doAsSystemUser(new PrivilegedAction<SvnScriptWidget>() { public SvnScriptWidget run() { return readWidgetImpl(id); } });
    }
    
    @Nullable
    private SvnScriptWidget readWidgetImpl(@NotNull String id) {
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
        if (projectId != null) { // first try project-specific widget with this id
            // A project id of "p" and a widget id of "w" probe the folder w under the project's
            // ".cydevia/pages/widgets/" folder before the same name under the global one.
            SvnScriptWidget widget = readWidgetFromLocation(connection, getRootLocation(projectId).append(id));
            if (widget != null) {
                return widget;
            }
        }
        // now try global widget with this id
        return readWidgetFromLocation(connection, getRootLocation(null).append(id));
    }
    
    @Nullable
    private SvnScriptWidget readWidgetFromLocation(@NotNull IRepositoryReadOnlyConnection connection, @NotNull ILocation location) {
        // The location must be a folder, and the widget built from it must be valid; if either
        // check fails, the caller gets null.
        if (connection.isFolder(location)) {
            SvnScriptWidget widget = new SvnScriptWidget(location, this.projectId, transaction);
            if (widget.isValid()) {
                return widget;
            }
        }
        return null;
    }
        
    @NotNull
    private ILocation getRootLocation(@Nullable String projectId){
        // The default root "/" is used only when projectId is null; otherwise it is replaced by
        // the project's location.
        ILocation rootLocation = Location.getLocation("/"); // Global location represented by "/"
        if (projectId != null) {
            rootLocation = projectService.getProject(projectId).getLocation();
        }
        ILocation location = rootLocation.append(relativePathInSvn);
        // The revision is applied after the relative path is appended, so every sub-location
        // listed or appended from this root carries the same revision.
        return revision != null ? location.setRevision(revision) : location;
    }
}
