/*
 * Builds the menus for creating new work items linked to a source work item, filling three lists
 * on a JSWorkItem: linked, linking and sibling entries. When the tracker policy allows PDI, an XML
 * menu definition is resolved for the hat, the source type and the project context. It is turned
 * into a tree of private MyItem nodes, grown with implied role and type children, pruned of roles
 * not allowed for the link direction, and collapsed where a node has one implied child. The tree
 * is then converted to client items, each carrying a duplicate action. Otherwise, or when the
 * definition yields no items, a menu is built from the project's types and link roles.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.IWorkItemLinkRolesManager;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSCreateLinkWIMenuItem;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MenuDataProvider {
	private static final Logger logger = Logger.getLogger(MenuDataProvider.class);

	/**
	 * Looked up once when the class loads and shared by every static method and by MyItem
	 * instances.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().
			lookupService(ITrackerService.class);

	/**
	 * Intermediate menu node used only by the configured (PDI) path; a node with no role, type or
	 * target of its own falls back to its nearest ancestor through the getDefinedOrParent and
	 * getTarget methods.
	 */
	private static class MyItem { 
		/**
		 * Null for implied nodes made by createChildrenForRoles and createChildrenForTypes;
		 * mergeSingleSubMenuToParent folds a single child only when this is null.
		 */
		public CreateLinkWIMenuDatahandler.Item item;
		
		public ITrackerProject targetProject;
		public IModule targetModule;
		public IDocument targetDocument;
				
		public ITypeOpt type;	
		public ILinkRoleOpt role;
				
		public MyItem parent;
		public  List<MyItem> children;

		/**
		 * Recurses up the parent chain and returns the first type set, or null when no ancestor
		 * sets one.
		 */
		public ITypeOpt getDefinedOrParentType() {
			if (type!=null) {
				return type;
			}
			if (parent!=null) {
				return parent.getDefinedOrParentType();
			}
			return null;
		}
	
		public ILinkRoleOpt getDefinedOrParentRole() {
			
			if (role!=null) {
				return role;
			}
			if (parent!=null) {
				return parent.getDefinedOrParentRole();
			}
			return null;
		}
		
		/**
		 * Same inheritance as the type lookup, but for the target project; root items get it from
		 * handleScope, nested items usually inherit it.
		 */
		public ITrackerProject getTargetProject() {
			
			if (targetProject!=null) {
				return targetProject;
			}
			if (parent!=null) {
				return parent.getTargetProject();
			}
			return null;
		}

		/**
		 * Checks this node's module first, then its project's full type list, and only then the
		 * parent. A node with just a target document set falls through to its parent. Null when no
		 * ancestor sets a module or project.
		 */
		public List<ITypeOpt> getAllowedTypes() {
			
			if (targetModule!=null) {
				return targetModule.getAllowedWITypes();
			} else if (targetProject!=null) {
				return  targetProject.getWorkItemTypeEnum().getAllOptions();
			} else if (parent!=null) {
				return parent.getAllowedTypes();
			} else {
				return null;
			}
		}

		/**
		 * Implied nodes have no item, so they are never separators.
		 */
		public boolean isSeparator() {
			if (item!=null && item.separator) {
				return true;
			}
			return false;
		}

		/**
		 * Converts this node only, not its children. The parent client item must already be
		 * converted, because its duplicate action is cloned. Role and type come from this node's
		 * own fields, not inherited ones.
		 */
		public JSCreateLinkWIMenuItem convertToJS(JSCreateLinkWIMenuItem parent, IWorkItem sourceWI, boolean linked) {
			
			JSCreateLinkWIMenuItem result = new JSCreateLinkWIMenuItem();
			result.parent = parent;
			if (isSeparator()) {
				result.separator = true;
			} else {
				result.role = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(role);
				result.type = AbstractTransformer.transformEnumValueToJS(type);
			 
				// A configured label wins; otherwise one is composed from role, type and target
				// location.
				if (item!=null && item.label!=null) {
					result.label = item.label;
				} else {
					createLabel(result, sourceWI, linked);
				}
				
				// The source's project scope is the last fallback if neither this node nor any
				// ancestor gives a target.
				createDuplicateAction(result, getScope(sourceWI));
			}	
			return result;
		}

		/**
		 * Starts from a clone of the parent's action, so prefix, suffix, copied fields, type and
		 * scope carry down the tree unless this node overrides them.
		 */
		private void createDuplicateAction(JSCreateLinkWIMenuItem result, IScope selectedScope) { 
			
		
			
			JSDuplicateAction action = new JSDuplicateAction();
			if (result.parent!=null) {
				action = (JSDuplicateAction) result.parent.duplicateAction.myClone(); 	
			}
			if (result.type!=null) {
				action.type = result.type;
			}
						
			if (item!=null) {
				if (item.titlePrefix!=null) {
					action.titlePrefix = item.titlePrefix;
				}
				if (item.titleSuffix!=null) {
					action.titleSuffix = item.titleSuffix;
				}
				if (item.copyFields!=null) {
					action.copyFields = item.copyFields;
				}
			}
			
			// The inherited scope is kept unchanged unless none exists yet or this node names its
			// own project, module or document. The project id comes from the inherited target
			// project, else from the inherited scope.
			if (action.targetScope==null || targetProject!=null || targetModule!=null || targetDocument!=null) {
				
				String projectId;
				if (getTargetProject()!=null) {
					projectId = getTargetProject().getLocalId().getObjectName(); 	
				} else {
					projectId = action.targetScope.getProjectId();
				}
				
				IScope scope;
				
				// Precedence is module, then document, then project, then the inherited scope,
				// then the selected scope.
				if (targetModule!=null) {
					String dsPath = ModulesDataProvider.getModulesDSPathFromRelativeLocation(targetModule.getModuleLocation());
					scope= new DSPathScope(projectId, dsPath, false, false);
				} else if (targetDocument!=null) {
					ILocation projectLocation=trackerService.getTrackerProject(projectId).getLocation();
					ILocation documentLocation = targetDocument.getLocation();
					// The document path is made relative to the project so it can serve as the
					// data-store path in the scope.
					ILocation relativeLocation = documentLocation.getRelativeLocation(projectLocation);
					
					String dsPath = relativeLocation.getLocationPath();					
					scope= new DSPathScope(projectId, dsPath, false, false);
				} else if (targetProject!=null) {
					scope = new ProjectScope(targetProject.getLocalId().getObjectName());
				} else if (action.targetScope!=null) {
					scope = action.targetScope;
				} else {
					scope = selectedScope;
				}
				
				action.targetScope = scope;
			}
			
			result.duplicateAction = action;
		}

		/**
		 * Composes the role label and type label joined by ", ". It appends the localized "in"
		 * word, a colon and the location parts joined by "/". The linked menu uses the role's
		 * label and the linking menu its opposite label.
		 */
		private void createLabel(JSCreateLinkWIMenuItem result, IWorkItem sourceWI, boolean linked) {
			
			if (item!=null && item.childInModule) {
				result.label = Localization.getString("form.workitem.label.childInDocument"); //$NON-NLS-1$
			} else {
				List<String> parts = new ArrayList<String>();
				
				if (result.role!=null) {
					if (linked) {
						parts.add(result.role.getLabel());
					} else {
						parts.add(result.role.getOpositeLabel());
					}
				}
					
				if (result.type!=null) {
					parts.add(result.type.getLabel());
				}
				
				List<String> locationParts = createLabelLoactionParts(sourceWI);
				
				result.label = join(parts, ", "); //$NON-NLS-1$
				
				if (locationParts.size()>0) {
					result.label += " " +  //$NON-NLS-1$
						Localization.getString("form.workitem.label.in") +  //$NON-NLS-1$
						Localization.getString("definition.colon") +  //$NON-NLS-1$
						" " + //$NON-NLS-1$
						join(locationParts, "/"); //$NON-NLS-1$
				}
			}
		}

		/**
		 * Adds a location part only where the target differs from the source: another project,
		 * another module, or a document that does not contain the source. Empty when the node has
		 * no config item.
		 */
		private List<String> createLabelLoactionParts(IWorkItem sourceWI) {
			List<String> locationParts = new ArrayList<String>();
			if (item!=null) {
			
				if (item.project!=null) {
					if (getTargetProject()!=null
							&& !getTargetProject().equals(sourceWI.getProject())) {
						String projectName = getTargetProject().getName();
						if (projectName==null || projectName.trim().length()==0) {
							projectName = getTargetProject().getId();
						}
						locationParts.add(projectName);
					}
				}
				
				// In-same-container items also show the module, but only when it differs from the
				// source's module, which it never does when taken from the source.
				if (item.module!=null || item.inSameContainer) {
					if (targetModule!=null 
							&& !targetModule.equals(sourceWI.getModule())) {
						locationParts.add(targetModule.getModuleLocation().getLocationPath());
					}
				}
				
				if (item.liveDoc!=null || item.inSameContainer) {
					if (targetDocument!=null) {
						// A failure here is only logged; the document part is left out and the
						// label is still built.
						try {
							IDocument document = MenuDataProvider.trackerService.getDocumentsManager().getContainingDocument(sourceWI);
							if (document==null 
									|| !document.equals(targetDocument)) {
								
								ITrackerProject project = getTargetProject();
								ILocation location = targetDocument.getLocation().getRelativeLocation(project.getLocation());
								// For documents resolved from liveDoc, the relative path starts
								// with the documents folder, and dropping the first component
								// leaves just the document path.
								location = location.removeFirstComponents(1);
								
								locationParts.add(location.getLocationPath());
							}
						} catch (Throwable e) {
							logger.error("Error getting containing document: " + e.getMessage(), e); //$NON-NLS-1$
						} 
					}
				}
			}
			return locationParts;
		}

		/**
		 * Returns an empty string for an empty list; no separator is added before the first part.
		 */
		private String join(List<String> parts, String separator) {
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			for (String part : parts) {
				if (first) {
					first = false;
				} else {
					builder.append(separator);
				}
				builder.append(part);
			}
			return builder.toString();
		}
	}
	
	/**
	 * Builds the linked menu (new item as link target) and the linking menu (new item links to the
	 * source) from the same hat, then the sibling menu.
	 */
	public static void loadCreateLinkWIMenus(IWorkItem sourceWI, JSWorkItem wi, String hat) {
		wi.createLinkedMenuItems=load(hat, sourceWI, true);
		wi.createLinkingMenuItems=load(hat, sourceWI, false);
		wi.createSiblingMenuItems=createSiblingMenuItems(sourceWI);
	}
	
	/**
	 * Only for work items in a module; otherwise an empty list. Each type the module allows gives
	 * one entry. It uses the module's structure link role, and its duplicate action targets the
	 * module's data-store path in the source project.
	 */
	private static ArrayList<JSCreateLinkWIMenuItem> createSiblingMenuItems(
			IWorkItem sourceWI) {
		
		ArrayList<JSCreateLinkWIMenuItem> result = new ArrayList<JSCreateLinkWIMenuItem>();
		
		if (sourceWI.getModule()==null) {
			return result;
		}
		
		List<ITypeOpt>  allowedWITypes = sourceWI.getModule().getAllowedWITypes();
		
		for (ITypeOpt type: allowedWITypes) {
			JSCreateLinkWIMenuItem menuItem = new JSCreateLinkWIMenuItem();
			menuItem.role = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(sourceWI.getModule().getStructureLinkRole());
			JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);
			
			menuItem.type = jsType;
			menuItem.label = jsType.getLabel();
			
			JSDuplicateAction action = new JSDuplicateAction();
			String dsPath = ModulesDataProvider.getModulesDSPathFromRelativeLocation(sourceWI.getModule().getModuleLocation());
			
			action.type = jsType;
			action.targetScope = new DSPathScope(sourceWI.getProjectId(), dsPath, false, false);
			menuItem.duplicateAction = action;
			
			result.add(menuItem);
		}
		
		return result;
	}

	/**
	 * Returns null when the source has no type. Falls back to the old menu when PDI is off, no
	 * definition resolves, or convertToMyItems finds no usable item. A definition whose items all
	 * get pruned later gives an empty list, not the fallback.
	 */
	private static ArrayList<JSCreateLinkWIMenuItem> load(String hat, IWorkItem sourceWI, boolean linked) {
		
		if (sourceWI.getType()==null) {
			return null;
		}
		
		ArrayList<JSCreateLinkWIMenuItem> jsItems = null;
		
		if (trackerService.getTrackerPolicy().canUsePDI()) {
			
			String fileName;
			if (linked) {
				fileName = "create-linked-menu.xml"; //$NON-NLS-1$
			} else {
				fileName = "create-linking-menu.xml"; //$NON-NLS-1$
			}
			
			CreateLinkWIMenuDatahandler.Data data = (CreateLinkWIMenuDatahandler.Data) PDIConfigResolver.resolveComplexConfig(
					hat, 
					sourceWI.getType(), 
					sourceWI.getProject().getContextId(),
					fileName, 
					new CreateLinkWIMenuDatahandler());
			
			if (data!=null && data.items!=null) {
				jsItems = convert(data.items, sourceWI, linked);
			}
		}
		
		if (jsItems==null) {
			jsItems = createOldMenu(sourceWI, linked);
		}	
		return jsItems;
	}

	
	/**
	 * Scope of the whole source project, used as the default target of duplicate actions.
	 */
	private static IScope getScope(IWorkItem workItem) {
		return new ProjectScope(workItem.getProjectId());
	}

	/**
	 * Returns an empty menu when the source's module cannot be resolved. Default items, one per
	 * type with a default role, come first, then a separator, then per-type role submenus. The
	 * separator is added only when both groups are non-empty.
	 */
	@SuppressWarnings("deprecation")
	private static ArrayList<JSCreateLinkWIMenuItem> createOldMenu(IWorkItem sourceWI, boolean linked) {
		
		if (sourceWI.getModule()!=null 
				&& sourceWI.getModule().isUnresolvable()) {
			return new ArrayList<JSCreateLinkWIMenuItem>();
		}
		
		boolean canUseModules = trackerService.getTrackerPolicy().canUseModules();
		
		ITrackerProject trackerProject = sourceWI.getProject();
		List<ITypeOpt> types = trackerProject.getWorkItemTypeEnum().getAllOptions();
		
		ArrayList<JSCreateLinkWIMenuItem> defaultItems = new ArrayList<JSCreateLinkWIMenuItem>();
		List<JSCreateLinkWIMenuItem> items = new ArrayList<JSCreateLinkWIMenuItem>();
		
		// Keyed by object identity so each project role is converted once; roles missing from this
		// map are converted on demand in createOldItem.
		Map<ILinkRoleOpt, JSLinkRoleOpt> transformedRoles = new IdentityHashMap<ILinkRoleOpt, JSLinkRoleOpt>();
		{
			List<ILinkRoleOpt> allRoles = trackerProject.getWorkItemLinkRoleEnum().getAllOptions();
			for (ILinkRoleOpt role : allRoles) {
				transformedRoles.put(role, (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(role));
			}
		}

		Set<ILinkRoleOpt> externalModulesStructureRoles = ModulesDataProvider.getExternalModulesStructureRoles(sourceWI);
		
		for (ITypeOpt type : types) {
			createOldMenuForType(type, sourceWI, linked, canUseModules,	defaultItems, items, transformedRoles, externalModulesStructureRoles);
		}
		
		if (items.size() > 0) {
			if (defaultItems.size() >0) {
				JSCreateLinkWIMenuItem separator = new JSCreateLinkWIMenuItem();
				separator.separator=true;
				defaultItems.add(separator );
			}
		
			defaultItems.addAll(items);
		}
		
		return defaultItems;
	}

	/**
	 * Types the source's module allows are skipped in the linked menu, and in the linking menu
	 * when modules are unusable. Link direction decides which type is "from" and which is "to"
	 * when asking for allowed and default roles.
	 */
	@SuppressWarnings("deprecation")
	private static void createOldMenuForType(
			ITypeOpt type,
			IWorkItem sourceWI,
			boolean linked, 
			boolean canUseModules,
			List<JSCreateLinkWIMenuItem> defaultItems, 
			List<JSCreateLinkWIMenuItem> items, 
			Map<ILinkRoleOpt, JSLinkRoleOpt> transformedRoles, 
			Set<ILinkRoleOpt> externalModulesStructureRoles) {
		
		IModule module = sourceWI.getModule();
		
		List<ITypeOpt> moduleTypes = new ArrayList<ITypeOpt>();
		List<ILinkRoleOpt> moduleRoles = new ArrayList<ILinkRoleOpt>();
		if (module != null) {
			moduleTypes = module.getAllowedWITypes();
			moduleRoles.add(module.getStructureLinkRole());	
		}
		// Order matters: the source module's structure role, when present, is first, which the
		// in-module branch reads with get(0).
		moduleRoles.addAll(externalModulesStructureRoles);		
		
		if ((linked==false && canUseModules==true)
				|| !moduleTypes.contains(type)) {
			
			ITypeOpt from = linked ? sourceWI.getType() : type;
			ITypeOpt to = linked ? type : sourceWI.getType();
			
			IWorkItemLinkRolesManager workItemLinkRolesManager = trackerService.getWorkItemLinkRolesManager();
			ITrackerProject trackerProject = sourceWI.getProject();
			Collection<ILinkRoleOpt> allowedRoles = workItemLinkRolesManager.getAllowed(trackerProject, from , to);
			ILinkRoleOpt defaultRole = workItemLinkRolesManager.getDefault(trackerProject, from , to);
			
			JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);

			IModule inModule = null;
			if (moduleRoles.size() > 0) {
				
				// For linked menus, and for derived modules holding this type, structure roles are
				// removed from the choices. The default role is cleared when it is a structure
				// role or the module is derived.
				if (linked ||
						(module !=null 
								&& module.getDerivedFrom() != null 
								&& moduleTypes.contains(type))) {
					
					// Removal works on a copy, leaving the collection returned by the link roles
					// manager untouched.
					allowedRoles = new ArrayList<ILinkRoleOpt>(allowedRoles);
					
					for (ILinkRoleOpt moduleStructureRole : moduleRoles) {
						
						allowedRoles.remove(moduleStructureRole);
						
						if (!moduleStructureRole.equals(defaultRole)
								&& (module==null 
								|| module.getDerivedFrom() == null)) {
							// default role is not a structure role, keep it
						} else {
							defaultRole = null;
						}
					}
				} else if (moduleTypes.contains(type)) {
					inModule = module;
					defaultRole = moduleRoles.get(0);
				}
			}
			
			if (defaultRole!=null) {
				defaultItems.add(createOldItem(jsType, defaultRole, linked, getScope(sourceWI), inModule, transformedRoles));
			}
			createOldTypeItemWithSubMenu(items, jsType, allowedRoles, linked, getScope(sourceWI), inModule, transformedRoles);
		}
	}
	
	/**
	 * The type entry is added only when at least one role produces a child, so types with no
	 * allowed roles vanish from the submenus.
	 */
	private static void createOldTypeItemWithSubMenu(List<JSCreateLinkWIMenuItem> items,
			JSEnumOption jsType, Collection<ILinkRoleOpt> allowedRoles,
			boolean linked, IScope sourceWIScope,
			IModule inModule, Map<ILinkRoleOpt, JSLinkRoleOpt> transformedRoles) {
		
		JSCreateLinkWIMenuItem typeItem = new JSCreateLinkWIMenuItem();
		typeItem.type = jsType;
		typeItem.label = JSRendererFactory.getInstance().getLabel(jsType);
		
		ArrayList<JSCreateLinkWIMenuItem> roleItems = new ArrayList<JSCreateLinkWIMenuItem>();
		for (ILinkRoleOpt role : allowedRoles) {
			roleItems.add(createOldItem(jsType, role, linked, sourceWIScope, inModule, transformedRoles));
		}
		
		if (roleItems.size() > 0) {

			typeItem.children = roleItems;
			items.add(typeItem);
		}
	}
	
	/**
	 * The role label is chosen by direction. Three localized messages depend on whether the role
	 * is the target module's structure role and whether the module is old style. The duplicate
	 * action targets the module's data-store path in that case, else the given scope.
	 */
	private static JSCreateLinkWIMenuItem createOldItem(JSEnumOption type,
			ILinkRoleOpt role, boolean linked, IScope sourceWIScope,
			IModule targetModule, Map<ILinkRoleOpt, JSLinkRoleOpt> transformedRoles) {
		
		JSCreateLinkWIMenuItem item = new JSCreateLinkWIMenuItem();
		
		item.role = transformedRoles.get(role);
		if (item.role == null) {
			item.role = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(role);
		}
		item.type = type;
		
		// Direction is read the other way round from MyItem.createLabel: linked uses the opposite
		// name here.
		String roleLabel = linked ? item.role.opositeName : item.role.getLabel();
		
		boolean inModule = targetModule != null
				&& targetModule.getStructureLinkRole().equals(role);
		
		if (inModule) {
			item.label = targetModule.isOldStyleModule() ? 
					Localization.getString("form.workitem.message.withRoleInModule",  //$NON-NLS-1$
							item.type.getLabel(), roleLabel) :
								Localization.getString("form.workitem.message.withRoleInDocument",  //$NON-NLS-1$
										item.type.getLabel(), roleLabel);
		} else {
			item.label = Localization.getString("form.workitem.message.withRole",  //$NON-NLS-1$
					item.type.getLabel(), roleLabel);
		}
		
		item.duplicateAction = new JSDuplicateAction();
		item.duplicateAction.type = type;
		if (inModule) {
			String dsPath = ModulesDataProvider.getModulesDSPathFromRelativeLocation(targetModule
					.getModuleLocation());
			item.duplicateAction.targetScope =
					new DSPathScope(targetModule.getProject().getId(), dsPath, false, false);
		} else {
			item.duplicateAction.targetScope = sourceWIScope;
		}
		return item;
	}
	
	/**
	 * Order matters. Implied nodes are added before pruning, since a leaf without both role and
	 * type is removed, and merging runs after pruning so only surviving single children fold into
	 * parents.
	 */
	private static ArrayList<JSCreateLinkWIMenuItem> convert(List<CreateLinkWIMenuDatahandler.Item> items, IWorkItem sourceWI, boolean linked) {
	
		List<MyItem> myItems = convertToMyItems(items, sourceWI,linked, null);
		
		addImpliedNodes(myItems, linked, sourceWI);
		
		removeNotAllowedRoles(myItems, linked, sourceWI);
		
		mergeSingleSubMenuToParent(myItems);
		
		ArrayList<JSCreateLinkWIMenuItem> jsItems = convertToJS(myItems, null, sourceWI, linked);

		return jsItems;
	}
	
	/**
	 * A node with exactly one child that has no config item absorbs it, keeping its own role or
	 * type if set and taking the child's children. It repeats while one such child remains.
	 * Example: a role-only node with one implied type child gains that type and becomes a leaf.
	 */
	private static void mergeSingleSubMenuToParent(List<MyItem> myItems) {
		if (myItems == null) {
			return;
		}
		
		for (MyItem myItem : myItems) {
			List<MyItem> children = myItem.children;
			
			if (children!=null) {
				if (children.size() > 1) {
					mergeSingleSubMenuToParent(children);
				} else if (children.size() == 1) {
					while (myItem.children!=null && myItem.children.size() == 1) {
						MyItem child = myItem.children.get(0);
						if (child.item == null) {
							merge(myItem, child);
						} else {
							break;
						}
					}
				}
			}
		}
	}
	
	private static void merge(MyItem myItem, MyItem child) {
		if (myItem.role==null && child.role != null) {
			myItem.role = child.role;
		}
		if (myItem.type==null && child.type != null) {
			myItem.type = child.type;
		}
		myItem.children =child.children;
	}
	
	/**
	 * Prunes children first so the empty-children test sees what survived. A node with an
	 * inherited role and type stays only if the role allows source type to target type (linked) or
	 * target type to source type (linking). Other nodes stay only as separators or with remaining
	 * children.
	 */
	private static void removeNotAllowedRoles(List<MyItem> myItems,	boolean linked, IWorkItem sourceWI) {
		
		if (myItems == null) {
			return;
		}
		
		Iterator<MyItem> iterator = myItems.iterator();
		
		while (iterator.hasNext()) {
			MyItem myItem = iterator.next();
			
			removeNotAllowedRoles(myItem.children, linked, sourceWI);
			
			ILinkRoleOpt role = myItem.getDefinedOrParentRole();
			ITypeOpt type = myItem.getDefinedOrParentType();

			
			if (role!=null && type != null){
				if (linked && !role.isAllowed(sourceWI.getType(), type)) {
					iterator.remove();
				} else if (!linked && !role.isAllowed(type, sourceWI.getType())) { 
					iterator.remove();
				}
			} else if (!myItem.isSeparator()
					&& (myItem.children==null || myItem.children.size()==0)) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns null for null input, so leaves get null children on the client side.
	 */
	private static ArrayList<JSCreateLinkWIMenuItem> convertToJS(
			List<MyItem> myItems,
			JSCreateLinkWIMenuItem parent,			
			IWorkItem sourceWI, boolean linked) {
		if (myItems == null) {
			return null;
		}
		ArrayList<JSCreateLinkWIMenuItem> result = new ArrayList<JSCreateLinkWIMenuItem>();
		
		for (MyItem myItem : myItems) {
			result.add(convertToJS(myItem, parent, sourceWI, linked));
		}
		
		return result;
	}
	
	/**
	 * The parent is converted before its children, which lets each child clone the parent's
	 * duplicate action.
	 */
	private static JSCreateLinkWIMenuItem convertToJS(MyItem myItem, JSCreateLinkWIMenuItem parent, IWorkItem sourceWI, boolean linked) {
		JSCreateLinkWIMenuItem jsItem = myItem.convertToJS(parent, sourceWI, linked);
		jsItem.children=convertToJS(myItem.children, jsItem, sourceWI, linked);
		return jsItem;
	}
	
	/**
	 * Fills only leaves: one with no inherited role gets a child per allowed role; one with a role
	 * but no type gets a child per allowed type. Recursing afterwards gives role children their
	 * type children. Example: a leaf with neither becomes role children, each then given type
	 * children.
	 */
	private static void addImpliedNodes(List<MyItem> myItems, boolean linked, IWorkItem sourceWI) {
		if (myItems == null) {
			return;
		}
		
		for (MyItem myItem : myItems) {
			
			if (myItem.isSeparator()) {
				continue;
			}
			
			if (myItem.children == null) {
				if (myItem.getDefinedOrParentRole() == null) {
					createChildrenForRoles(myItem, linked, sourceWI);
				} else if (myItem.getDefinedOrParentType()==null) {
					createChildrenForTypes(myItem);
				}
			}
			
			addImpliedNodes(myItem.children, linked, sourceWI);
		}
	}
	
	/**
	 * Leaves children null when no types are allowed, so removeNotAllowedRoles can drop the node.
	 */
	private static void createChildrenForTypes(MyItem myItem) {
		 List<MyItem> children = new  ArrayList<MyItem>();
		 List<ITypeOpt> types = myItem.getAllowedTypes();
		 
		 for (ITypeOpt type : types) {
			 MyItem childItem = new MyItem();
			 childItem.type = type;
			 
			 childItem.parent = myItem;
			 children.add(childItem);
		 }
		 
		 if (children.size() > 0) {
			 myItem.children = children;
		 }
	}
		
	
	/**
	 * Roles come from getRoles with the same direction rules as configured roles, so implied
	 * choices match what handleRole would accept.
	 */
	private static void createChildrenForRoles(MyItem myItem, boolean linked, IWorkItem sourceWI) {
		
		List<MyItem> children = new  ArrayList<MyItem>();

		List<ILinkRoleOpt> roles = getRoles(myItem, linked, sourceWI);
		
		for (ILinkRoleOpt role : roles) {
			MyItem childItem = new MyItem();
			childItem.role = role;
			
			childItem.parent = myItem;
			children.add(childItem);
		}
		
		if (children.size() > 0) {
			myItem.children = children;
		}
	}

	/**
	 * Separators are kept without checks. Other items are dropped when their scope, type or role
	 * cannot be resolved or their target module is derived, and a dropped item's subtree goes with
	 * it. An empty result becomes null, which makes load fall back to the old menu.
	 */
	private static List<MyItem> convertToMyItems(List<CreateLinkWIMenuDatahandler.Item> items, IWorkItem sourceWI, boolean linked, MyItem parent) {
		if (items==null) {
			return null;
		}
		
		List<MyItem> result = new ArrayList<MyItem>();
		
		for (CreateLinkWIMenuDatahandler.Item item : items) { 
			
			MyItem myItem = new MyItem();
			
			myItem.item = item;
			myItem.parent = parent;
			
			if (item.separator) {
				result.add(myItem);
				continue;
			}
			
			if (!handleScope(item, myItem, sourceWI, linked)) {
				continue;
			}
			
			if (myItem.targetModule!=null 
					&& myItem.targetModule.getDerivedFrom() != null) {
				continue;
			}
			
			if (!handleType(item, myItem)) {
				continue;
			}
			
			if (!handleRole(item, myItem, linked, sourceWI)) {
				continue;
			}

			result.add(myItem);

			myItem.children = convertToMyItems(item.children, sourceWI, linked, myItem);
		}
		
		if (result.size() == 0) {
			return null;
		}
		
		return result;
	}
	
	/**
	 * Returns false when the item cannot apply to this source. childInModule works only for the
	 * linking menu of a module item. inSameContainer targets the source's module or containing
	 * document. Otherwise an explicit project, module or liveDoc is resolved, with nested items
	 * inheriting the project from ancestors.
	 */
	private static boolean handleScope(CreateLinkWIMenuDatahandler.Item item, MyItem myItem, IWorkItem sourceWI, boolean linked) {
		
		IModule module = sourceWI.getModule();
		
		if (item.childInModule) {
			if (!linked && module!=null) {
				myItem.targetModule = module;
				myItem.targetProject = sourceWI.getProject();
			} else {
				return false;
			}
		} else if (item.inSameContainer) {
			myItem.targetProject = sourceWI.getProject();
			
			if (module!=null) {
				myItem.targetModule = module;	
			} else {
				IDocument document = trackerService.getDocumentsManager().getContainingDocument(sourceWI);
			
				if (document!=null) {
					myItem.targetDocument = document;
				}
			}			
		} else {
			if (item.project==null) {
				if (myItem.parent == null) {
					myItem.targetProject = sourceWI.getProject();
				}
			} else {
				ITrackerProject project=trackerService.getTrackerProject(item.project);

				if (project == null || project.isUnresolvable()) {
					return false;
				}

				myItem.targetProject = project;
			}
			
			if (item.module!=null) {
				ILocation location = Location.getLocation(item.module);
				
				// Uses the inherited project, so a nested item naming only a module finds it in
				// its ancestor's project.
				module = trackerService.getModuleManager().getModule(
						myItem.getTargetProject(), 
						location);
				if (module == null || module.isUnresolvable()) {
					return false;
				}
				
				myItem.targetModule = module;
			} else if (item.liveDoc !=null) {
				// Live documents are looked up under the target project's documents folder by the
				// configured relative path.
				ILocation location = myItem.getTargetProject().getLocation().append("documents").append(item.liveDoc); //$NON-NLS-1$
				
				IDocument document = trackerService.getDocumentsManager().getDocument(location);
				
				if (document==null || !document.isValid()) {
					return false;
				}
				
				myItem.targetDocument = document;
			}
		}

		return true;
	}
	
	/**
	 * Matches the configured type id among the types allowed by the nearest module or project; an
	 * unmatched id rejects the item, and no type always passes.
	 */
	private static boolean handleType(CreateLinkWIMenuDatahandler.Item item, MyItem myItem) {
		
		if (item.type!=null) {
			List<ITypeOpt> allowedTypes = myItem.getAllowedTypes();
			
			for (ITypeOpt type : allowedTypes) {
				if (type.getId().equals(item.type)) {
					myItem.type = type;
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Linking child-in-module items always get the module's structure role; handleScope has
	 * already rejected them when the source has no module. Other configured role ids must match
	 * one returned by getRoles.
	 */
	private static boolean handleRole(CreateLinkWIMenuDatahandler.Item item, MyItem myItem, boolean linked, IWorkItem sourceWI) {
		
		if (!linked 
				&& myItem.item != null
				&& myItem.item.childInModule) {
			IModule module = sourceWI.getModule();
			myItem.role = module.getStructureLinkRole();
			return true;
		} else if (item.role!=null){
		
			List<ILinkRoleOpt> roles = getRoles(myItem, linked, sourceWI);
		
			for (ILinkRoleOpt role: roles) {
				if (role.getId().equals(item.role)) {
					myItem.role = role;
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}

	/**
	 * The linked menu uses the source project's roles available for the source type. The linking
	 * menu uses the target project's roles for the inherited type, or all roles when none is set.
	 * For the linked menu, external and target-module structure roles are removed from a copy.
	 */
	@SuppressWarnings("unchecked")
	private static List<ILinkRoleOpt> getRoles(MyItem myItem,
			boolean linked, IWorkItem sourceWI) {
		
		ITrackerProject sourceProject = sourceWI.getProject();
		ITypeOpt sourceType = sourceWI.getType();
		
		IEnumeration enumeration;
		
		if (linked) {
			enumeration = sourceProject.getWorkItemLinkRoleEnum();
		} else {
			enumeration = myItem.getTargetProject().getWorkItemLinkRoleEnum();
		}
		
		List<ILinkRoleOpt> roles;
		if (linked) {
			roles = enumeration.getAvailableOptions(sourceType);
		} else {
			
			ITypeOpt type = myItem.getDefinedOrParentType();
			if (type!=null) {
				roles = enumeration.getAvailableOptions(type);
			} else {
				roles = enumeration.getAllOptions();
			}
		}
	
		if (linked) {		
			// inline copy
			roles = new ArrayList<ILinkRoleOpt>(roles);
			
			// structure roles
			roles.removeAll(ModulesDataProvider.getExternalModulesStructureRoles(sourceWI));
			
			if (myItem.targetModule != null ) {
				roles.remove(myItem.targetModule.getStructureLinkRole());
			}
		}
		
		return roles;
	}
}
