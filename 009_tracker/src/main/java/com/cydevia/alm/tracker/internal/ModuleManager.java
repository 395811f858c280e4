/*
 * Creates, finds, queries, copies, branches and derives tracker modules (documents) kept under a
 * project's old or new modules directory, and keeps a by-name registry of page layouters. The
 * static location helpers at the top turn a relative folder/name location into an absolute one
 * under either modules root, pinning a project revision when the location carries one. getModule,
 * the query builders and getSubFolders all build on those helpers. Duplication, branching and
 * derivation share one anonymous BasicModuleDuplicator whose createModule callback routes back
 * into the private createModule. The persistence engine comes through the constructor; the data
 * and tracker services come through setters and must be set before any instance method that uses
 * them runs.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleBrancher;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.model.LinkRoleOpt;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementContext;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.spi.model.IInternalModule;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements IModuleManager; instance state is the injected services plus the layouter registry,
 * and the derived-module defaults are static.
 */
public class ModuleManager implements IModuleManager {
	/**
	 * Work item type id that getHeadingType wraps and isHeadingType recognises.
	 */
	public static final String TYPE_HEADING = "heading";

	/**
	 * Set after construction through setDataService; createModule, getModule and every query
	 * method dereference it.
	 */
	private IDataService dataService;
    private final IPersistenceEngine engine;
    /**
     * Set through setTrackerService; getModules, branchModule, isQAVariants and getHeadingType
     * need it.
     */
    private ITrackerService trackerService;

    /**
     * Returns the project's old or new modules root. oldOrNew true selects MODULES_DIR_NEW and
     * false selects MODULES_DIR_OLD.
     */
    private static ILocation getModulesRoot(IProject project, boolean oldOrNew) {
        ILocation location;
        // A project pinned to a revision gives its root as the grandparent of its stored
        // "location" value instead of getLocation().
        if (project.getObjectId().getLocalId().getRevision() != null) {
            location = (ILocation) project.getValue("location");
            location = location.getParentLocation().getParentLocation();
        } else {
            location = project.getLocation();
        }
        return location.append(oldOrNew ? CydeviaProperties.MODULES_DIR_NEW : CydeviaProperties.MODULES_DIR_OLD);
    }

	/**
	 * Turns a location relative to the modules root, such as "Specs/Req", into an absolute one
	 * under the old or new root.
	 */
	private static ILocation absolutizeLocation(
			IProject project, ILocation location, boolean oldOrNew) {
		// Absolute input is refused, so callers such as getFolderWorkItemsQuery must pass relative
		// locations.
		if (!location.isRelative())
			throw new IllegalArgumentException("Expected relative location but got: " + location);
		// A revisioned location resolves the root against the project as it was at that revision.
		if (location.hasRevision())
			project = (IProject) project.getDataSvc().getVersionedInstance(project.getObjectId(), location.getRevision());
		ILocation loc = getModulesRoot(project, oldOrNew).append(location);
		// The revision is set again on the result, so the absolute location still points at the
		// same revision as the input.
		return location.hasRevision() ? loc.setRevision(location.getRevision()) : loc;
	}

	/**
	 * Builds the absolute location from parts. For example, project location P, folder "Specs" and
	 * name "Req" with oldOrNew true give P/<new modules dir>/Specs/Req; a null folder drops the
	 * "Specs" step.
	 */
	public static ILocation getModuleAbsoluteLocation(ILocation projectLocation, String moduleFolder, String moduleName, boolean oldOrNew) {
		ILocation loc = oldOrNew ? CydeviaProperties.MODULES_DIR_NEW : CydeviaProperties.MODULES_DIR_OLD;
		if (moduleFolder != null)
			loc = loc.append(moduleFolder);
		loc = loc.append(moduleName);
		return projectLocation.append(loc);
	}
	
    /**
     * Export settings sit in "export.xml", a sibling of the last component of the module's
     * absolute location.
     */
    @NotNull
    public static ILocation getModulePdfExportConfigurationLocation(@NotNull IModule module) {
        ILocation moduleAbsoluteLocation = ((IInternalModule) module).getModuleAbsoluteLocation();
        return moduleAbsoluteLocation.getParentLocation().append("export.xml");
    }
	
	/**
	 * Builds a Module local id: with a folder, the id has a "moduleFolder" container id named
	 * after the folder; without one, it is a plain id. A non-null revision is attached last.
	 */
	public static ILocalId getModuleId(String moduleFolder, String moduleName, String revision) {
		ILocalId lid;
		if (moduleFolder != null)
			lid = LocalId.getLocalIdWithContainer("Module",
					LocalId.getLocalId("moduleFolder", moduleFolder), moduleName);
		else
			lid = LocalId.getLocalId("Module", moduleName);
		if (revision != null)
            lid = lid.setRevision(revision);
		return lid;
	}

	/**
	 * Strips as many leading components as root has. It assumes loc starts with root and does not
	 * check this.
	 */
	private static ILocation relativizeLocation(ILocation root, ILocation loc) {
		return loc.removeFirstComponents(root.getComponentCount());
	}

	/**
	 * Returns the module name (the last component) when the location names a module, else null.
	 */
	private static String getModuleNameFromLocation(ILocation location) {
		final List comps = location.getComponents();
		// lastIndexOfSubList gives -1 when the directory sequence is absent, so ix is -1 only if
		// neither modules directory occurs.
		final int oldIndex = Collections.lastIndexOfSubList(comps, CydeviaProperties.MODULES_DIR_OLD.getComponents());
		final int newIndex = Collections.lastIndexOfSubList(comps, CydeviaProperties.MODULES_DIR_NEW.getComponents());
		final int ix = Math.max(oldIndex, newIndex);
		// With a modules directory, there must be at least one component after it: for
		// X/<dir>/Specs/Req the result is "Req", and for X/<dir> alone it is null. Without one,
		// only a non-empty relative location qualifies, so "Specs/Req" gives "Req" and an absolute
		// path gives null.
		if (ix >= 0 && comps.size() > ix + 1 || ix < 0 && location.isRelative() && !comps.isEmpty())
			return (String) comps.get(comps.size() - 1);
		return null;
	}

	public ModuleManager(IPersistenceEngine engine) {
		this.engine = engine;
	}
	

	public void setDataService(IDataService dataService) {
		this.dataService = dataService;
	}
	

	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	/**
	 * Public creation always initialises a home page. A location that is null or has no components
	 * makes an old-style module, and a one-component location makes a new-style module in that
	 * folder. No title is set.
	 */
	@Override
    public IModule createModule(@NotNull IProject project, @Nullable ILocation location,
	                            @NotNull String moduleName, @Nullable List<ITypeOpt> allowedWITypes,
	                            @NotNull ILinkRoleOpt structureLinkRole, boolean parentToChild) {
		return createModule(project, location, null, moduleName, null, allowedWITypes,
				structureLinkRole, true, null, location == null ? true : location.getComponents().size() == 0, null);
	}

	/**
	 * Same as the previous overload, but it also stores the given title.
	 */
	@Override
	public IModule createModule(@NotNull IProject project, @Nullable ILocation location, @Nullable String title,
			@NotNull String moduleName, @Nullable List<ITypeOpt> allowedWITypes, @NotNull ILinkRoleOpt structureLinkRole,
			boolean parentToChild) {
		return createModule(project, location, title, moduleName, null, allowedWITypes,
				structureLinkRole, true, null, location == null ? true : location.getComponents().size() == 0, null);
	}

	/**
	 * Builds an unsaved module instance; nothing here persists it. The location may name at most
	 * one component, the module folder, which is stored as "moduleFolder".
	 */
	private IModule createModule(@NotNull IProject project, @Nullable ILocation location, @Nullable String title,
								 @NotNull String moduleName, @Nullable ITypeOpt moduleType, @Nullable List<ITypeOpt> allowedWITypes,
								 @Nullable ILinkRoleOpt structureLinkRole, boolean initHomePage, @Nullable Text homePageContent,
								 boolean oldStyleModule, @Nullable InputStream pageXmlStream) {
		String mf = null;
		if (location != null) {
			List comps = location.getComponents();
			// An absolute location or one with two or more components is rejected, because modules
			// nest only one folder deep.
			if (!location.isRelative() || comps.size() > 1)
				throw new IllegalArgumentException("Invalid location: " + location);
			if (!comps.isEmpty())
				mf = (String) comps.get(0);
		}

		IModule module = (IModule) dataService.createInstance("Module");
		module.setValue("project", project);
		if (moduleType != null) {
		    module.setType(moduleType);
        }
		module.setValue("moduleName", moduleName);
		module.setValue("title", title);
		module.setValue("moduleFolder", mf);
		// Old-style modules add the whole allowedWITypes list, when given, to the module's list.
		if (oldStyleModule && allowedWITypes != null) {
			((List) module.getValue("allowedWITypes")).addAll(allowedWITypes);
		}
		module.setValue("structureLinkRole", structureLinkRole);

		// Old-style modules get a wiki page from pageXmlStream, and new-style modules get home
		// page content from homePageContent; both are skipped when initHomePage is false.
		if (initHomePage) {
			if (oldStyleModule) {
				((Module) module).initOldStyleWiki(pageXmlStream);
			} else {
				((Module) module).initHomePageContent(homePageContent);
			}
		}

		// A new-style module's allowedWITypes list only picks its first type for a default LIST
		// rendering layout and is not stored in allowedWITypes. An empty list or a null first
		// entry adds no layout.
		if (!oldStyleModule) {
            if (allowedWITypes != null) {
                ITypeOpt type = (ITypeOpt) CollectionsUtil.getFirst(allowedWITypes);
                if (type != null) {
                    IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct) module.createStructureForKey("renderingLayouts.LIST");
                    layout.setLabel(type.getName());
                    layout.setType(type.getId());
                    // The layout renders items as paragraphs, with the item id shown before and
                    // the status after the content.
                    layout.setLayouter("paragraph");
                    layout.setProperty("fieldsAtStart", "id");
                    layout.setProperty("fieldsAtEnd", "status");
                    module.getRenderingLayouts().add(layout);
                }
            }
		}

		return module;
	}


	/**
	 * Throws when the location does not resolve to a module name, so callers get an exception
	 * instead of null.
	 */
	@Override
	public IWorkItem createWorkItem(IProject project, ILocation location) {
		IModule module = getModule(project, location);
		if (module == null)
			throw new IllegalArgumentException("Cannot find module in project: "
					+ project + ", location: " + location);
		return module.createWorkItem();
	}

	/**
	 * Counts a module as existing when it resolves, or when it is unresolvable only because
	 * reading "author" is denied to the current user. Any other runtime error, or no error at all,
	 * gives false.
	 */
	@Override
	public boolean existModule(IProject project, ILocation location) {
		IModule module = getModule(project, location);
		if (module == null) {
			return false;
		}
		if (!module.isUnresolvable()) {
			return true;
		} else {
			try {
				module.getValue("author");
			} catch (RuntimeException ex) {
				if (ex instanceof PermissionDeniedException) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IModule getContainingModule(IWorkItem item) {
		if (item == null)
			throw new IllegalArgumentException("'item' is null");

		return item.getModule();
	}

	/**
	 * Resolves a module from a location relative to the modules root or absolute. It returns null
	 * when no module name can be read from the location, and otherwise returns whatever instance
	 * the data service gives for the computed URI, which may be unresolvable.
	 */
	@Override
	public IModule getModule(IProject project, ILocation location) {
		if (project == null)
			throw new IllegalArgumentException("'project' is null");
		if (location == null)
			throw new IllegalArgumentException("'location' is null");

		final String moduleName = getModuleNameFromLocation(location);
		if (moduleName == null)
			return null;
		// Containing the new modules directory sequence marks the new layout. Any other location,
		// including a relative one without either directory, is treated as old style.
		boolean oldOrNew = location
				.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents());
		if (location.hasRevision()) {
			project = (IProject) project.getDataSvc().getVersionedInstance(
					project.getObjectId(), location.getRevision());
		}
		// An unresolvable project cannot give its modules root, so the location stays relative in
		// that case.
		if (location.isRelative() && !project.isUnresolvable()) {
			location = absolutizeLocation(project, location, oldOrNew);
		}
		// The module's data file is appended: document.xml in the new layout, module.xml in the
		// old one.
		location = location.append(oldOrNew ? "document.xml" : "module.xml");
		// The rename map is used only for absolute locations whose file is missing, so a renamed
		// module can still be found by its earlier location.
		boolean shouldUseRenameMap = !location.isRelative() && !locationExists(location);
		ILocalId lid = DocumentStorage.getModuleOrWikiPageLocalId("Module",
				CydeviaProperties.MODULES_DIR_OLD,
				CydeviaProperties.MODULES_DIR_NEW, location, true, shouldUseRenameMap);
		SubterraURI moduleURI = engine.getObjectResolver().getSubterraURIForObjectId(
				project.getContextId(), lid);
		return (IModule) dataService.getInstance(moduleURI);
	}

	/**
	 * Checks existence as the system user, so the answer does not depend on what the current user
	 * may read.
	 */
	private boolean locationExists(@NotNull final ILocation location) {
		return (Boolean) dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				return getRepositoryService().getReadOnlyConnection(location).exists(location);
			}
		});
	}

	private IRepositoryService getRepositoryService() {
		return (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	}

	/**
	 * Returns a query for the module's work items. The location must resolve to a module, because
	 * the result of getModule is dereferenced directly.
	 */
	@Override
	public String getModuleWorkItemsQuery(IProject project, ILocation location) {
		IModule module = getModule(project, location);
		// An unresolvable or old-style module has no structure to walk, so its items are matched
		// by location tree under both the old and the new root, joined with OR. This path needs a
		// relative location, since absolutizeLocation rejects absolute ones.
		if (module.isUnresolvable() || module.isOldStyleModule()) {
			String queryOld = new StringBuilder().append("(location.tree:\"")
					.append(absolutizeLocation(project, location, false).serialize()).append("\")").toString();
			String queryNew = new StringBuilder().append("(location.tree:\"")
					.append(absolutizeLocation(project, location, true).serialize()).append("\")").toString();
			return dataService.getQueryHelper().orQuery(queryOld, queryNew);
		} else {
			final StringBuilder builder = new StringBuilder();
			// Collects the items that are referenced into this document from elsewhere as
			// space-separated project/id pairs, for example "P2/WI-1 P3/WI-7".
			module.getRootNode().accept(new IModule.IStructureNode.IVisitor() {
				@Override
				public boolean visit(IModule.IStructureNode node) {
					if (node.isExternal()) {
						IWorkItem wi = node.getWorkItem();
						if (builder.length() > 0) {
							builder.append(" ");
						}
						builder.append(wi.getProjectId()).append("/").append(wi.getId());
					}
					return true;
				}
			});
			String nameWithSpace = ModuleUtils.getModuleNameWithSpace(module.getLocalId());
			String query = new StringBuilder()
					.append("(document.id:\"")
					.append(nameWithSpace)
					.append("\" AND project.id:")
					.append(module.getProjectId())
					.append(")")
					.toString();
			if (builder.length() > 0)
				query = new StringBuilder()
						.append("(")
						.append(query)
						.append(" OR id:(")
						.append(builder)
						.append("))")
						.toString();
			return query;
		}
	}

	/**
	 * Same as the two-argument form, but it can subtract the module's unreferenced items. That is
	 * done only for resolvable new-style modules that have some: the result is <all> AND NOT
	 * id:(...).
	 */
	@Override
	public String getModuleWorkItemsQuery(
			IProject project, ILocation location, boolean excludeUnreferenced) {
		IModule module = getModule(project, location);
		String allQuery = getModuleWorkItemsQuery(project, location);
		if (excludeUnreferenced && !module.isUnresolvable() && !module.isOldStyleModule()) {
			List<IWorkItem> unreferencedWorkItems = module.getUnreferencedWorkItems();
			if (unreferencedWorkItems.isEmpty()) {
				return allQuery;
			} else {
				return dataService.getQueryHelper().andQuery(allQuery,
						new StringBuilder().append("NOT ").append(workItemsQuery(unreferencedWorkItems)).toString());
			}
		} else {
			return allQuery;
		}
	}

	/**
	 * Builds "id:(P/A P/B)" from the items. An empty list throws, so the caller checks for
	 * emptiness before calling.
	 */
	private static String workItemsQuery(List<IWorkItem> workItems) {
		if (workItems.isEmpty())
			throw new IllegalArgumentException("workItems is empty");
		StringBuilder builder = new StringBuilder();
		for (IWorkItem workItem : workItems) {
			if (builder.length() > 0) {
				builder.append(" ");
			}
			builder.append(workItem.getProjectId()).append("/").append(workItem.getId());
		}
		return new StringBuilder().append("id:(").append(builder.toString()).append(")").toString();
	}
	
	/**
	 * Matches every work item stored anywhere under the folder, in both the old and the new
	 * modules root.
	 */
	@Override
	public String getFolderWorkItemsQuery(IProject project, ILocation location) {
		String queryOld = new StringBuilder().append("(location.tree:\"")
				.append(absolutizeLocation(project, location, false).serialize()).append("\")").toString();
		String queryNew = new StringBuilder().append("(location.tree:\"")
				.append(absolutizeLocation(project, location, true).serialize()).append("\")").toString();
		return dataService.getQueryHelper().orQuery(queryOld, queryNew);
	}
	
	/**
	 * Finds the modules whose location's grandparent is the given folder under either root, sorted
	 * by moduleName. The query runs through the tracker service's data service.
	 */
	@Override
	public List<IModule> getModules(IProject project, ILocation location) {
		String queryOld = new StringBuilder().append("(moduleLocation.grandparent:\"")
				.append(absolutizeLocation(project, location, false).serialize()).append("\")").toString();
		String queryNew = new StringBuilder().append("(moduleLocation.grandparent:\"")
				.append(absolutizeLocation(project, location, true).serialize()).append("\")").toString();
		String query = dataService.getQueryHelper().orQuery(queryOld, queryNew);
		return trackerService.getDataService().searchInstances("Module", query, "moduleName");
	}
	
	@Override
	public List<ILocation> getSubFolders(IProject project, ILocation location) {
		return getSubFolders(project, location, false);
	}

	/**
	 * Runs the folder listing as the system user, so modules and sub-locations hidden from the
	 * current user are still considered.
	 */
	private List<ILocation> getSubFolders(
			final IProject project, final ILocation location, final boolean withmodulexml) {
		return (List<ILocation>) dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<List<ILocation>>() {
			@Override
			public List<ILocation> run() {
				return getSubFoldersImpl(project, location, withmodulexml);
			}
		});
	}

	/**
	 * Lists the direct sub-folders of a folder under both modules roots, returned relative to
	 * their root. The location must be non-null and relative, or it throws.
	 */
	private List<ILocation> getSubFoldersImpl(final IProject project, final ILocation location, final boolean withmodulexml) {
		if (location != null && location.isRelative()) {
			List<IModule> mods = getModules(project, location);
			// Known module names let module directories be told apart from plain folders.
			Set<String> knownModules = new HashSet<String>(mods.size());
			for (IModule mod : mods) {
				knownModules.add(mod.getLocalId().getObjectName());
			}
			IFileStorage storage = engine.getFileStorage();
			try {
				List<ILocation> locs = new ArrayList<ILocation>();
				// The LinkedHashSet visits the old root, then the new one, and visits a root only
				// once when the two are equal, so no folder is listed twice.
				for (ILocation modulesRoot : new LinkedHashSet<ILocation>(Arrays.asList(
				        getModulesRoot(project, false),
						getModulesRoot(project, true)))) {
					if (location.hasRevision())
						modulesRoot = modulesRoot.setRevision(location.getRevision());
					for (Iterator i = storage.getSubLocations(modulesRoot.append(location), false).iterator(); i.hasNext();) {
						ILocation loc = (ILocation) i.next();
						// The XOR picks which side to keep. With withmodulexml false, !false is
						// true, and true ^ contains keeps only entries that are not known modules
						// (plain folders). With true, only known module directories are kept.
						if (!withmodulexml ^ knownModules.contains(loc.getLastComponent())) {
							if (storage.isFolder(loc)) {
								locs.add(relativizeLocation(modulesRoot, loc));
							}
						}
					}
				}
				return locs;
			} catch (PersistenceException ex) {
				// Storage failures are logged with the requested location and rethrown unchecked
				// as WrapperException.
				Logger.getLogger(this).error("Can't get the sublocations of : "
								+ location);
				throw new WrapperException(ex);
			}
		}
		throw new IllegalArgumentException(
				"Location must be relative and not null.");
	}

		/**
		 * An item counts as a module item only when it reports a containing module.
		 */
		@Override
	public boolean isModuleItem(IWorkItem item) {
			if (item == null)
				throw new IllegalArgumentException("'item' is null");
			if (item.getModule() != null) {
				return true;
			} else
				return false;
	}

	/**
	 * True when at least one module links to the item from outside; a null list and an empty list
	 * both give false.
	 */
	@Override
	public boolean isExternalModuleItem(IWorkItem item) {
		if (item == null)
			throw new IllegalArgumentException("'item' is null");
		IPObjectList externalLinkingModules = item.getExternalLinkingModules();
		if(externalLinkingModules != null && externalLinkingModules.size()>0){
			return true;
		}else return false;
}
	

	/**
	 * True only when both items are in the same module and the role equals that module's structure
	 * link role. An unresolvable target gives false.
	 */
	@Override
	public boolean isModuleStructureLink(IWorkItem from, ILinkRoleOpt role, IWorkItem to) {
		if (role == null) {
			throw new IllegalArgumentException("'role' is null");
		}
		if (from == null) {
			throw new IllegalArgumentException("'from' is null");
		}
		if (to == null) {
			throw new IllegalArgumentException("'to' is null");
		}
		if (to.isUnresolvable()) {
			return false;
		}
		IModule dst = to.getModule();
		IModule src = from.getModule();
		if (src != null && dst != null && src.equals(dst) && role.equals(src.getStructureLinkRole())) {
			return true;
		}
		return false;
	}
	

	/**
	 * Duplicates the module without derive mode. The keys and exceptKeys arguments are not passed
	 * on by either public overload.
	 */
	@Override
	public IModule duplicate(IModule source, IProject targetProject, ILocation targetLocation, String targetName,
	                         ILinkRoleOpt linkRole, Set<String> keys, Set<String> exceptKeys, Set<String> notCopiedCustomFields,
	                         Set<String> convertedCopiedCustomFields) {
		return duplicate(source, targetProject, targetLocation, targetName, linkRole, keys, exceptKeys,
				notCopiedCustomFields, convertedCopiedCustomFields, null);
	}

	@Override
	public IModule duplicate(IModule source, IProject targetProject, ILocation targetLocation, String targetName,
	                         ILinkRoleOpt linkRole, Set<String> keys, Set<String> exceptKeys,
	                         Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields,
	                         Map<IWorkItem, IWorkItem> modulesReuseWiMap) {
		return duplicate(source, targetProject, targetLocation, targetName, linkRole, notCopiedCustomFields,
				convertedCopiedCustomFields, modulesReuseWiMap, false);
	}

	/**
	 * Builds the shared basic duplicator for the target and lets ModuleDuplicator copy content and
	 * links, with deriveMode telling it whether a derived module is being made.
	 */
	private IModule duplicate(IModule source, IProject targetProject, ILocation targetLocation, String targetName,
	                          ILinkRoleOpt linkRole, Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields,
	                          Map<IWorkItem, IWorkItem> modulesReuseWiMap, boolean deriveMode) {
		BasicModuleDuplicator basicDuplicator = createBasicDuplicator(source, targetProject, targetLocation, targetName);
		ModuleDuplicator moduleDuplicator = new ModuleDuplicator(source, basicDuplicator, linkRole, notCopiedCustomFields,
				convertedCopiedCustomFields, modulesReuseWiMap, deriveMode);
		return moduleDuplicator.duplicate();
	}

	/**
	 * The anonymous subclass makes every copy go through the private createModule, so copies get
	 * no title and no module type.
	 */
	private BasicModuleDuplicator createBasicDuplicator(IModule source, IProject targetProject,
														ILocation targetLocation, String targetName) {
        return new BasicModuleDuplicator(source, targetProject, targetLocation, targetName) {
            @Override
            protected IModule createModule(IProject project, ILocation location, String moduleName,
                    List<ITypeOpt> allowedWITypes, ILinkRoleOpt structureLinkRole, boolean parentToChild,
                    boolean initHomePage, Text homePageContent, boolean oldStyleModule, InputStream pageXmlStream) {
                return ModuleManager.this.createModule(project, location, null, moduleName, null,
                        allowedWITypes, structureLinkRole, initHomePage, homePageContent, oldStyleModule, pageXmlStream);
            }
        };
    }


    /**
     * Returns a brancher for the source and does not itself create a document. Access needs the
     * branching policy, or variant management under a QA license.
     */
    @Override
	public IModuleBrancher branchModule(IModule source, IProject targetProject, ILocation targetLocation, String targetName){
        if (!trackerService.getTrackerPolicy().canBranchDocuments() && !isQAVariants()) {
	        final String currentUser = dataService.getSecurityService().getCurrentUser();
			throw new PermissionDeniedException(currentUser, null, null,
				Localization.getString("permission.denied.branchDocument"));
		}
		// Only a resolvable new-style source can be branched, a target location is required, and a
		// derived document cannot be branched.
		if (source != null && !source.isUnresolvable() && !source.isOldStyleModule()) {
			if (targetLocation == null){
				throw new IllegalArgumentException("targetLocation is null.");
			}
			if (source.getDerivedFrom() != null) {
                throw new UserFriendlyRuntimeException(Localization.getString("dialog.branchDocument.message.cannotBranchDerivedDocument"));
			}
			BasicModuleDuplicator basicDuplicator = createBasicDuplicator(source, targetProject, targetLocation, targetName);
			return new ModuleBrancher(source, trackerService, basicDuplicator);
		}else{
			throw new IllegalArgumentException("source is null, unresolvable or old style module.");
		}
	}

    /**
     * True only inside a variant management context, when the policy allows variant management and
     * the current user's license is QA.
     */
    private boolean isQAVariants() {
        UserLicenseEnum currentLicense = LicenseSecurityManager.getLicenseManager().getCurrentUserLicense();
        if (VariantManagementContext.isIn() && trackerService.getTrackerPolicy().canUseVariantManagement()
                && currentLicense.equals(UserLicenseEnum.QA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, "a<span id=\"cydevia-comment:5\">x</span>b" becomes "ab", and "a<span
     * id=\"cydevia-comment:5\"/>b" also becomes "ab".
     */
    public static String removeCommentMarks(String content){
		// Removes span elements whose id starts with "cydevia-comment:", either self-closing or
		// with their content, matching tag names in any case.
		return content.replaceAll("<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?", "");
	}

	/**
	 * Delegates to ModuleDuplicator to adjust links between items reused from source to copy,
	 * using the given map of reused items.
	 */
	@Override
	public void updateWILinksAfterModuleReuse(Map<IWorkItem, IWorkItem> modulesReuseWiMap,
			boolean keepRelative, boolean removeOutgoing) {
		ModuleDuplicator.updateModuleWILinks(modulesReuseWiMap, keepRelative, removeOutgoing);
	}

	/**
	 * Filled with "title" and "description" by the static block. This single shared set is handed
	 * to every derived module created without explicit fields.
	 */
	private static Set<String> defaultDerivedFields = new HashSet<String>();


	/**
	 * Derives the module with no reuse map.
	 */
	@Override
	public IModule createDerivedModule(IModule source, IProject targetProject,
			ILocation targetLocation, String targetName, Set<String> derivedFields,
			ILinkRoleOpt derivedFromlinkRole, Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields) {
	    return createDerivedModule(source, targetProject, targetLocation, targetName, derivedFields,
				derivedFromlinkRole, notCopiedCustomFields, convertedCopiedCustomFields, null);
	}

	/**
	 * Creates a derived copy of source and saves it. Sources that are already derived or branched
	 * are rejected, and a source shown at a revision must still exist in head.
	 */
	@Override
	public IModule createDerivedModule(IModule source, IProject targetProject,
	                                   ILocation targetLocation, String targetName, Set<String> derivedFields,
	                                   ILinkRoleOpt derivedFromlinkRole, Set<String> notCopiedCustomFields,
	                                   Set<String> convertedCopiedCustomFields, Map<IWorkItem, IWorkItem> modulesReuseWiMap) {
		if (source.getDerivedFrom() != null) {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.reuseModule.message.itIsNotPossibleToCreateDerivedModuleFromDerivedModule"));
		}
        if (source.getBranchedFrom() != null) {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.reuseModule.message.itIsNotPossibleToCreateDerivedModuleFromBranchedModule"));
        }
		if (source.getRevision() != null) {
			IObjectId headId = source.getObjectId();
			headId = headId.setLocalId(headId.getLocalId().removeRevision());
			IModule sourceInHead = (IModule) dataService.getInstance(headId);
			if (sourceInHead.isUnresolvable()) {
                throw new UserFriendlyRuntimeException(Localization.getString("dialog.reuseModule.message.itIsNotPossibleToCreateDerivedDocumentFromDocumentWhichDoesNotExistsInHead"));
			}
		}
		// A head source with a data revision is pinned to the repository's last revision of the
		// module's folder, so the derived module records a fixed revision.
		if (source.getRevision() == null && source.getDataRevision() != null) {
			IObjectId oid = source.getObjectId();
			ILocation location = ((IInternalModule) source).getModuleAbsoluteLocation().getParentLocation().removeRevision();
			String lastRevision = getRepositoryService().getReadOnlyConnection(location).getLastRevision(location);
			oid = oid.setLocalId(oid.getLocalId().setRevision(lastRevision));
			source = (IModule) dataService.getInstance(oid);
		}
		// Null arguments fall back to the static defaults: the derived-from role built in the
		// static block, and the title and description fields.
		if (derivedFromlinkRole == null) {
			derivedFromlinkRole = defaultDerivedFromLinkRole;
		}
		if (derivedFields == null) {
			derivedFields = defaultDerivedFields;
		}
		// The copy is made first. The derived-from data is then set on it, and save() persists the
		// result, since duplicate() alone returns an unsaved target.
		IModule target = duplicate(source, targetProject, targetLocation, targetName, derivedFromlinkRole,
				notCopiedCustomFields, convertedCopiedCustomFields, modulesReuseWiMap, true);
		target.setDerivedFrom(source);
		target.setDerivedFields(derivedFields);
		target.setDerivedFromLinkRole(derivedFromlinkRole);
		target.save();
		return target;
	}

	@Override
	public void updateDerivedModule(@NotNull IModule module, @Nullable String revision,
			@Nullable Set<String> notCopiedCustomFields, @Nullable Set<String> convertedCopiedCustomFields) {
		updateDerivedModule(module, revision, notCopiedCustomFields, convertedCopiedCustomFields, false);
	}

	/**
	 * Works only on the Module implementation, because of the cast.
	 */
	@Override
	public void updateDerivedModule(@NotNull IModule module, @Nullable String revision,
									@Nullable Set<String> notCopiedCustomFields, @Nullable Set<String> convertedCopiedCustomFields,
									boolean autoSuspect) {
        // notCopiedCustomFields ignored here
		((Module) module).updateDerivedModuleWith(revision, convertedCopiedCustomFields, autoSuspect);
	}

	/**
	 * True only when the source item is in a resolvable derived module, the target item is in some
	 * module, and the role id equals that module's derived-from role id. A null role, or a role
	 * without an id, gives false.
	 */
	@Override
	public boolean isDerivedFromLink(IWorkItem from, ILinkRoleOpt role, IWorkItem to) {
		if (from == null) {
			throw new IllegalArgumentException("'from' is null");
		}
		if (to == null) {
			throw new IllegalArgumentException("'to' is null");
		}
		if (role == null || role.getId() == null) {
			return false;
		}
		String roleId = role.getId();
		if (from.isUnresolvable()) {
			return false;
		}
		IModule src = from.getModule();
		if (src == null || src.isUnresolvable()) {
			return false;
		}
		if (to.isUnresolvable()) {
			return false;
		}
		IModule dst = to.getModule();
		if (dst == null) {
			return false;
		}
		ILinkRoleOpt derivedFromRole = src.getDerivedFromLinkRole();
		if (derivedFromRole == null || derivedFromRole.getId() == null || src.getDerivedFrom() == null) {
			return false;
		}
		String derivedFromRoleId = derivedFromRole.getId();
		return roleId.equals(derivedFromRoleId);
	}

    @Override
	public void moveOutFromModules(Collection<IWorkItem> wis) {
        moveOutFromModulesWithReport(wis);
    }

    /**
     * Removes items from their modules and reports items that were skipped and items moved along
     * with them.
     */
    @Override
    public IModule.IMoveReport moveOutFromModulesWithReport(Collection<IWorkItem> wis) {
        Module.MoveReport report = new Module.MoveReport();
		// Items are grouped by module, so each module's moveOutWithReport runs once with all of
		// its items.
		Map<IModule, Set<IWorkItem>> wisMap = new HashMap<IModule, Set<IWorkItem>>();
		for (IWorkItem wi : wis) {
			IModule m = wi.getModule();
			wi.forget();
			// Items outside any module cannot be moved and go straight into the skipped list.
			if (m == null) {
			    report.skippedWorkItems.add(wi);
				continue;
			}
			Set<IWorkItem> mwis = wisMap.get(m);
			if (mwis == null) {
				mwis = new HashSet<IWorkItem>();
				wisMap.put(m, mwis);
			}
			mwis.add(wi);
		}
		for (Map.Entry<IModule, Set<IWorkItem>> e : wisMap.entrySet()) {
            IModule.IMoveReport partReport = e.getKey().moveOutWithReport(e.getValue());
            report.skippedWorkItems.addAll(partReport.skippedWorkItems());
            report.additionalMovedWorkItems.addAll(partReport.additionalMovedWorkItems());
		}
		// The merged report keeps only skipped items from the input, and lists as additional only
		// moved items that were not in the input.
		report.skippedWorkItems.retainAll(wis);
		report.additionalMovedWorkItems.removeAll(wis);
		return report;
	}

	static {
        // Static initialisers run in textual order: defaultDerivedFields is already created when
        // this block fills it, and defaultDerivedFromLinkRole, declared after the block without an
        // initialiser, keeps the value assigned here.
        Properties properties = new Properties();
        properties.setProperty("oppositeName", Localization.getString("core.tracker.label.isDerivedBy"));
        // The role id can be overridden with the system property cydevia.module.derivedFrom.link
        // and defaults to "derived_from". The role carries its opposite name as a property.
        String roleId = System.getProperty("cydevia.module.derivedFrom.link", "derived_from");
		defaultDerivedFromLinkRole = new LinkRoleOpt(new EnumOption("workitem-link-role", roleId,
                Localization.getString("core.tracker.label.derivedFrom"), 0, false, properties));
		defaultDerivedFields.add("title");
		defaultDerivedFields.add("description");
	}

	/**
	 * Assigned only by the static block. Giving this declaration an initialiser would overwrite
	 * that value after the block has run.
	 */
	private static ILinkRoleOpt defaultDerivedFromLinkRole;


	/**
	 * Insertion order is kept, so the list of registered names follows registration order.
	 * Registering an existing name replaces its layouter.
	 */
	private Map<String, IModulePageLayouter> layouters = new LinkedHashMap<String, IModulePageLayouter>();
	
	/**
	 * Returns null for a name that was never registered or has been unregistered.
	 */
	@Override
	public IModulePageLayouter getModulePageLayouter(String name) {
	    return layouters.get(name);
	}

	@Override
	public void registerModulePageLayouter(@NotNull String name, @NotNull IModulePageLayouter layouter) {
		layouters.put(name, layouter);
	}

	@Override
	public void unregisterModulePageLayouter(@NotNull String name) {
		layouters.remove(name);
	}

	/**
	 * Returns a copy, so callers may change it without affecting the registry.
	 */
	@Override
	public Collection<String> getRegisteredModulePageLayouterNames() {
		return new ArrayList<String>(layouters.keySet());
	}
	
	/**
	 * Searches work items that belong to a module, optionally within one project and one module
	 * folder, stopping after limit results.
	 */
	@Override
	public List<IWorkItem> getModuleWorkItems(IProject project, String query, String sort, String moduleFolder,
			int limit) {
        // For example, a null query with project P gives "project.id:P AND HAS_VALUE:module.id",
        // and the query "type:task" with no project gives "type:task AND HAS_VALUE:module.id".
        String q = null;
        if (query == null || "".equals(query)) {
            q = (project == null ? "*:*" : "project.id:" + project.getId()) + " AND HAS_VALUE:module.id";
        } else {
            q = query + (project == null ? "" : " AND project.id:" + project.getId()) + " AND HAS_VALUE:module.id";
        }

		IPObjectList searchInstances = dataService.searchInstances("WorkItem", q, sort);
		List<IWorkItem> result = new ArrayList<IWorkItem>();
		for (Iterator iterator = searchInstances.iterator(); iterator.hasNext();) {
			IWorkItem workItem = (IWorkItem) iterator.next();
			if (workItem.isUnresolvable()) {
				Logger.getLogger(this).error(
						"Workitem is unresolvable: " + workItem.getUri().toString());
			} else {
				final IModule module = workItem.getModule();
				// Items whose module has no folder container are always skipped, even when
				// moduleFolder is null.
				ILocalId folderId = module.getLocalId().getContainerId();
                if (folderId == null) {
                    continue;
                }
				final String containerObjectName = folderId.getObjectName();
				// A null moduleFolder keeps every item whose module's folder has a name; otherwise
				// the folder name must match exactly.
				if (moduleFolder == null) {
					if (containerObjectName != null) {
						result.add(workItem);
					}
				} else {
					if (moduleFolder.equals(containerObjectName)) {
						result.add(workItem);
					}
				}
			}
			// Unresolvable items are logged and skipped; a limit of zero or less means there is
			// no limit.
			if (limit > 0 && result.size() == limit) {
				break;
			}
		}
		return result;
	}

	/**
	 * Wraps the "heading" option of the project's work item type enumeration.
	 */
	@Override
	public ITypeOpt getHeadingType(IProject project) {
		ITrackerProject trackerProject = trackerService.getTrackerProject(project);
		return (ITypeOpt) trackerProject.getWorkItemTypeEnum().wrapOption(TYPE_HEADING);
	}

	/**
	 * True only for an option with id "heading" in the "work-item-type" enumeration.
	 */
	public static boolean isHeadingType(@NotNull IEnumOption option) {
		if ("work-item-type".equals(option.getEnumId())
				&& ModuleManager.TYPE_HEADING.equals(option.getId())) {
			return true;
		} else {
			return false;
		}
	}

}
