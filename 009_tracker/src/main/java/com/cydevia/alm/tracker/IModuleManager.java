package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service to manage Modules within given project.
 */
public interface IModuleManager {

    /**
     * Dummy module location used as a location of workitems not contained in the module.
     */
    ILocation DEFAULT_SPACE_LOCATION = Location.getLocation("_default");

    /**
     * Id of default module page layouter
     */
    String DEFAULT_LAYOUTER = "default";
    /**
     * Id of paragraph module page layouter
     */
    String PARAGRAPH_LAYOUTER = "paragraph";
    /**
     * Id of section module page layouter
     */
    String SECTION_LAYOUTER = "section";

    /**
     * Id of a module page layouter that renders a work item's title together with its test steps.
     */
    String TITLE_TESTSTEPS_LAYOUTER = "titleTestSteps";

    /**
     * Id of a module page layouter that renders title, description and test steps. It differs from
     * TITLE_TESTSTEPS_LAYOUTER only by the description, so the two ids must stay distinct.
     */
    String TITLE_DESC_TESTSTEPS_LAYOUTER = "titleDescTestSteps";

    /**
     * Creates a new Work Item at the given location.
     * 
     * @param project
     * @param location
     * @return created work item
     */
    IWorkItem createWorkItem(IProject project, ILocation location);

    /**
     * Returns the subfolders found in the given module folder.
     * 
     * @param project
     * @param moduleFolder
     * @return subfolders
     */
    List<ILocation> getSubFolders(IProject project, ILocation moduleFolder);

    /**
     * Returns the modules found in the given module folder.
     * 
     * @param project
     * @param moduleFolder
     * @return modules
     */
    List<IModule> getModules(IProject project, ILocation moduleFolder);

    /**
     * Returns the module that matches the given location.
     * 
     * @param project
     * @param moduleLocation
     * @return module or <code>null</code> if no Module exists in the given location
     */
    IModule getModule(IProject project, ILocation moduleLocation);

    /**
     * Test if module in given location exists.
     * 
     * @param project
     * @param moduleLocation
     * @return <code>true</code> if module in given location exists
     */
    boolean existModule(IProject project, ILocation moduleLocation);

    /**
     * Returns module containing given subobject.
     * 
     * @param workItem
     *            Work Item
     * @return module containing given subobject or <code>null</code>
     */
    IModule getContainingModule(IWorkItem workItem);

    /**
     * Test if this is an item in a module
     * 
     * @param workItem
     * @return <code>true</code> if the workItem is an item in a module
     */
    boolean isModuleItem(IWorkItem workItem);

    /**
     * Test if this is an item in a module that is external
     * 
     * @param workItem
     * @return <code>true</code> if the workItem is an item in a module and also is in the external relations of the module. See
     *         {@link IModule#getModuleStructureExternalRelations()}
     */
    boolean isExternalModuleItem(IWorkItem workItem);

    /**
     * Create a new Module at the given location.
     * 
     * @param project
     *            must not be <code>null</code>
     * @param location
     *            <code>null</code> value means root location
     * @param title
     * @param types
     * @param linkRole
     *            must not be <code>null</code>
     * @param createHeading
     *            flag that tells if main heading WI will be created in the module (title will be the same)
     * @return newly created Module
     * @see IModule#getModuleFolder()
     * @see IModule#getTitle()
     * @see IModule#getLinkRole()
     */
    IModule createModule(@NotNull IProject project, @Nullable ILocation location, @NotNull String title, @Nullable List<ITypeOpt> types,
            @NotNull ILinkRoleOpt linkRole, boolean createHeading);

    /**
     * Same as {@link #createModule(IProject, ILocation, String, List, ILinkRoleOpt, boolean)} but module-item ID can be passed in
     *
     * @param types
     * @see ITypeOpt
     * @param linkRole
     * @see ILinkRoleOpt
     * @param project
     * @see IProject
     * @param location
     * @see #createModule(IProject, ILocation, String, List, ILinkRoleOpt, boolean)
     * @see Location
     * @param id - ID to use for the new module, can be <code>null</code>
     * @return newly created Module
     * @param createHeading
     * @see IModule#getModuleFolder()
     * @see IModule#getTitle()
     * @see IModule#getLinkRole()
     */
    IModule createModule(@NotNull IProject project, @Nullable ILocation location, @Nullable String id, @NotNull String title,
            @Nullable List<ITypeOpt> types, @NotNull ILinkRoleOpt linkRole, boolean createHeading);

    /**
     * Returns a query for a module, to be used with the
     * <code>ITrackerService.searchWorkItems()</code> method to return all
     * work items of that module.
     * 
     * @param location
     * @param project
     * @return Work Item query for the given module
     */
    String getModuleWorkItemsQuery(IProject project, ILocation location);

    /**
     * Returns a query for the module, to be used with the
     * <code>ITrackerService.searchWorkItems()</code>
     * method to return all work items of that module.
     *
     * @param location
     * @param project
     * @param react2Derivations - Whether to react to derived workitems
     * @return Work Item query for the given module
     */
    String getModuleWorkItemsQuery(IProject project, ILocation location, boolean react2Derivations);

    /**
     * Returns a query for the folder, to be used with the <code>ITrackerService.searchWorkItems()</code>
     * method to return all work items in the folder and subfolders
     *
     * @param folder
     * @param project
     * @return Work Item query for the given folder
     */
    String getFolderWorkItemsQuery(IProject project, ILocation folder);

    /**
     * Test if the link is a module structure link.
     * 
     * @param from
     * @param linkRole
     * @param to
     * @return <code>true</code> if link was created to satisfy module structure requirements
     */
    boolean isModuleStructureLink(IWorkItem from, ILinkRoleOpt linkRole, IWorkItem to);

    /**
     * Creates new module at new place and duplicates in it reused workitems from reuseSource module. Can be used
     * to implement Copy/Paste operation for Module.
     * 
     * @param reuseSource - module to duplicate - must not be null
     * @param newModuleProject - must not be null
     * @param newModuleFolder - if <code>null</code> then place module in default location (same as other creation
     *            methods)
     * @param newModuleName
     * @param newModuleStructureLinkRole - null means to use default (same as other createModule methods)
     * @param fieldIdsToCopy - fields that are copied to the new module and to the new items.
     * @param linkRolesToCopy - which links to copy - if null then don't copy links
     * @param typesToReuse - which workitem types should be regarded. If null, all types are allowed. Heading type
     *            is always included.
     * @param statusesToReuse - which status values are allowed. If null, then all statuses are allowed.
     * @return created module
     * @see #createModule(IProject, ILocation, String, List, ILinkRoleOpt, boolean)
     */
    IModule duplicate(IModule reuseSource, IProject newModuleProject, ILocation newModuleFolder, String newModuleName, ILinkRoleOpt newModuleStructureLinkRole,
            Set<String> fieldIdsToCopy, Set<String> linkRolesToCopy, Set<String> typesToReuse, Set<String> statusesToReuse);

    /**
     * Extends the duplicate method by additionally requiring a workItemMapping to register the mapping into.
     * This mapping maps the source work items to the newly created duplicates. Entries in this map are removed
     * when the duplicates are linked with each other.
     */
    IModule duplicate(
            IModule reuseSource,
            IProject newModuleProject,
            ILocation newModuleFolder,
            String newModuleName,
            ILinkRoleOpt newModuleStructureLinkRole,
            Set<String> fieldIdsToCopy,
            Set<String> linkRolesToCopy,
            Set<String> typesToReuse,
            Set<String> statusesToReuse,
            Map<IWorkItem, IWorkItem> workItemMapping);

    /**
     * Creates new module at new place and duplicates workitems from reuseSource module. Can be used to implement Reuse
     * operation in the module browser. Instead of creating links to original work items, the workitems are duplicated.
     *
     * @param reuseSource - module to reuse - must not be null
     * @param newModuleProject - must not be null
     * @param newModuleFolder - if <code>null</code> then place module in default location (same as other creation
     *            methods)
     * @param newDerivedModuleName
     * @param fieldIdsToCopy - fields that are copied to the new module and to the new items.
     * @param newModuleStructureLinkRole
     * @param typesToReuse - which workitem types should be reused. If null, all types are reused. Heading type is always
     *            created.
     * @param statusesToReuse - which status values are allowed. If null, then all statuses are allowed.
     * @return created derived module
     * @see #createModule(IProject, ILocation, String, List, ILinkRoleOpt, boolean)
     */
    IModule createDerivedModule(IModule reuseSource, IProject newModuleProject, ILocation newModuleFolder, String newDerivedModuleName,
            Set<String> fieldIdsToCopy, ILinkRoleOpt newModuleStructureLinkRole, Set<String> typesToReuse, Set<String> statusesToReuse);

    /**
     * Extends the duplicate method by additionally requiring a <code>workItemMapping</code>
     * to register the mapping into. These mapping maps the source work items to the newly created duplicates.
     * Entries in this map are removed when the duplicates are linked with each other.
     */
    IModule createDerivedModule(
            IModule reuseSource,
            IProject newModuleProject,
            ILocation newModuleFolder,
            String newDerivedModuleName,
            Set<String> fieldIdsToCopy,
            ILinkRoleOpt newModuleStructureLinkRole,
            Set<String> typesToReuse,
            Set<String> statusesToReuse,
            Map<IWorkItem, IWorkItem> workItemMapping);

    /**
     * Deletes, adds or modifies links between work items in derived module and original module.
     *
     * @param workItemMapping mapping from workItems of the original module to their duplicates in the derived module,
     *            these entries are removed from the mapping
     * @param keepDeletedLinks
     * @param keepNewOriginalLinks
     */
    void updateWILinksAfterModuleReuse(Map<IWorkItem, IWorkItem> workItemMapping, boolean keepDeletedLinks, boolean keepNewOriginalLinks);

    /**
     * Updates derived module and sets it next definition.
     * 
     * @param moduleToUpdate
     * @param newModuleTitle
     * @param newIncludeFields
     * @param newIncludeTypes
     */
    void updateDerivedModule(@NotNull IModule moduleToUpdate, @Nullable String newModuleTitle,
            @Nullable Set<String> newIncludeFields, @Nullable Set<String> newIncludeTypes);

    /**
     * Updates derived module, that is synchronizes it with original one and saves content of editable fields.
     *
     * @param moduleToUpdate - must not be null
     * @param newModuleTitle - new title for module (if null then don't change)
     * @param newIncludeFields - new list of IModule.ModuleField that should be updated (if null target's are not
     *            updated)
     * @param newIncludeTypes - new list of types that should be synchronized (if null then no types)
     * @param includeStructure include structure if there are any chages in types list.
     */
    void updateDerivedModule(@NotNull IModule moduleToUpdate, @Nullable String newModuleTitle,
            @Nullable Set<String> newIncludeFields, @Nullable Set<String> newIncludeTypes,
            boolean includeStructure);

    /**
     * Test if this is an item in a derived module, and the item is in the structure of both the source module and
     * derived module.
     * 
     * @param from
     * @param linkRole
     * @param to
     */
    boolean isDerivedFromLink(IWorkItem from, ILinkRoleOpt linkRole, IWorkItem to);

    /**
     * Creates a module branch at new place and with a new name. Can be used to implement Branch operation in the module
     * browser.
     * 
     * @param initModule - module to branch - must not be null
     * @param newModuleProject - target project
     * @param newModuleFolder - target folder
     * @param newModuleTitle - target title
     * @return IModuleBrancher to further configuration of the forked module part
     */
    IModuleBrancher branchModule(IModule initModule, IProject newModuleProject, ILocation newModuleFolder, String newModuleTitle);

    /**
     * Removes workitems from all modules they belong to
     * 
     * @param workItems
     */
    void moveOutFromModules(Collection<IWorkItem> workItems);

    /**
     * Same as {@link #moveOutFromModules(Collection)} but returns report with errors that occured during move
     */
    IModule.IMoveReport moveOutFromModulesWithReport(Collection<IWorkItem> workItems);

    /**
     * Find module page layouter with given name.
     * 
     * @param layouterName
     * @return the layouter or <code>null</code> if not found
     */
    IModulePageLayouter getModulePageLayouter(String layouterName);

    /**
     * Registers own module page layouter to be used for specific part of module pages.
     * 
     * @param layouterId
     * @param layouter
     */
    void registerModulePageLayouter(@NotNull String layouterId, @NotNull IModulePageLayouter layouter);

    /**
     * Unregisters layouter previously registered by registerModulePageLayouter() method
     * 
     * @param layouterId - cannot be null
     */
    void unregisterModulePageLayouter(@NotNull String layouterId);

    /**
     * @return registered module page layouter IDs
     */
    Collection<String> getRegisteredModulePageLayouterNames();

    /**
     * Returns list of module items that match given parameters.
     * 
     * @param project
     * @param structureLinkRole
     * @param queryItemsExact
     * @param queryItemsForPropagation
     * @param maxResults
     * @return list of module items
     */
    List<IWorkItem> getModuleWorkItems(IProject project, String structureLinkRole, String queryItemsExact, String queryItemsForPropagation, int maxResults);

    /**
     * Returns type which can be used as heading.
     * @param project
     * @return heading type
     */
    ITypeOpt getHeadingType(IProject project);
}
