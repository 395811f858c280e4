/*
 * Builds an enumeration of the documents in the project behind a context id. getEnumeration
 * returns an anonymous InternalObjectEnumeration. Its getObjects searches persisted Module objects
 * of that project and converts each one to a document wiki object through ModuleWikiEnumFactory.
 * Options are keyed by getModuleId strings, and getObject turns such a key back into a module
 * through the module manager. wrapModule builds a plain option whose icon depends on the document
 * style.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleEnumFactory extends AbstractObjectEnumFactory {
    protected static final String MODULE_ICON = "/cydevia/ria/images/details/module.gif";
    protected static final String DOCUMENT_ICON = "/cydevia/ria/images/topicIconsSmall/document.png";

    @NotNull
    private ITrackerService trackerService;

    @NotNull
    private final IProjectService projectService;

    public ModuleEnumFactory(@NotNull IProjectService projectService, @NotNull ITrackerService trackerService) {
        this.projectService = projectService;
        this.trackerService = trackerService;
    }

    public String getName() {
        return Localization.getString("definition.document");
    }


    public String getOptionalFieldName() {
        return Localization.getString("definition.query");
    }

    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        return new InternalObjectEnumeration<ModuleWikiEnumFactory.IDocumentWikiObject>(enumId, contextId, ModuleWikiEnumFactory.IDocumentWikiObject.class) {
            @NotNull
            protected List<ModuleWikiEnumFactory.IDocumentWikiObject> getObjects() {
                // The enumeration's argument is the query text. The search results are then
                // reordered by ModuleWikiEnumFactory.sort.
                List<ModuleWikiEnumFactory.IDocumentWikiObject> modules = ModuleEnumFactory.getModules(argument, contextId, projectService, trackerService, limit);
                ModuleWikiEnumFactory.sort(modules);
                return modules;
            }

            @Override
            @NotNull
            protected String getObjectId(@NotNull ModuleWikiEnumFactory.IDocumentWikiObject object) {
                return object.getId();
            }

            @Override
            @NotNull
            protected IEnumOption convert(@NotNull ModuleWikiEnumFactory.IDocumentWikiObject module) {
                return ModuleWikiEnumFactory.wrapDocWiki(enumId, module);
            }

            @Override
            @Nullable
            protected ModuleWikiEnumFactory.IDocumentWikiObject getObject(@NotNull String optionId) {
                // Returns null when the project has no such module or it cannot be resolved.
                IProject project = projectService.getProjectForContextId(contextId);
                IModule module = trackerService.getModuleManager().getModule(project, (ModuleWikiEnumFactory.convertOptionId(optionId)));

                return (module != null && !module.isUnresolvable()) ? ModuleWikiEnumFactory.convertModule(getModuleId(module), module) : null;

            }

            @NotNull
            public IEnumOption wrapObject(@NotNull IPObject object) {
                // Only modules can be wrapped; any other object throws IllegalArgumentException.
                if (object instanceof IModule) {
                    IModule module = (IModule) object;
                    return wrapModule(enumId, module);
                }

                throw new IllegalArgumentException();
                
            }
        };
    }

    /**
     * Prefixes the document name with its folder name when a container with a name exists.
     * Example: document Spec in folder Requirements gives "Requirements / Spec"; with no folder
     * the result is just "Spec".
     */
    @NotNull
    protected static String getModuleId(@NotNull final IModule module) {
        ILocalId moduleId = module.getLocalId();
        ILocalId folderId = moduleId.getContainerId();
        String space = (folderId != null) ? folderId.getObjectName() : null;
        return (space != null) ? (space + " / " + moduleId.getObjectName()) : moduleId.getObjectName();
    }

    @NotNull
    protected static List<ModuleWikiEnumFactory.IDocumentWikiObject> getModules(@Nullable String query, @NotNull IContextId contextId, @NotNull IProjectService projectService, @NotNull ITrackerService trackerService, final int limit) {
        IProject project = projectService.getProjectForContextId(contextId);
        List<ModuleWikiEnumFactory.IDocumentWikiObject> result = new ArrayList<ModuleWikiEnumFactory.IDocumentWikiObject>();

        if (project == null) {
            return result;
        }
        final List<IModule> modules = trackerService.getDataService().searchInstances("Module", getProjectQuery(project.getId(), query), "~updated", limit);
        for (IModule module : modules) {
            if (!ModuleEnumFactory.isNullOrUnresolvable(module)) {
                String id = getModuleId(module);
                result.add(ModuleWikiEnumFactory.convertModule(id, module));
                module.forget();
            }
        }
        return result;
    }

    @NotNull
    public static IEnumOption wrapModule(String enumId, IModule module) {
        // The option id matches getModuleId and the label is the title with space. Old-style
        // documents get the module icon and all others the document icon.
        return new EnumOption(enumId, getModuleId(module), module.getTitleWithSpace(), 0, false, getExtendedProperties(module,
                module.isOldStyleModule() ? MODULE_ICON : DOCUMENT_ICON, null));
    }
}
