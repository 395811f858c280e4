/*
 * Creates a new work item, copies the workflow target's title into it and links the two, using
 * arguments for the link role, the new item's type, its categories and the link direction. execute
 * resolves the role, type and categories first, and each one throws a user-facing configuration
 * error for an unknown id. createNewWI then picks where the item is created, and addLink joins the
 * two items. The new item is auto-assigned and saved last. With a backlink whose role is the
 * target document's structure link role, and a type that document allows, the item is created
 * inside that document.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * New work item function service, that allows you to create a linked work item.
 */
public class CreateLinkedWorkItemFunction implements IFunction<IWorkItem> {

	/**
	 * Passed into every configuration error message together with the argument name and the value
	 * that failed to resolve.
	 */
	private static final String FUNCTION_NAME = "CreateLinkedWorkItem"; //$NON-NLS-1$
	/**
	 * Argument names read from the workflow configuration; each is also placed in the error
	 * message when its value cannot be resolved.
	 */
	private static final String LINK_ROLE = "link.role"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String BACKLINK = "backlink"; //$NON-NLS-1$
	private static final String CATEGORIES = "categories"; //$NON-NLS-1$

	public CreateLinkedWorkItemFunction() {
	}

	@Override
	public void execute(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
		IWorkItem workItem = context.getTarget();
		ITrackerProject project = workItem.getProject();

		// Resolution happens before anything is created, so a bad role, type or category id aborts
		// the action without producing a new work item.
		ILinkRoleOpt role = resolveRole(arguments, project);
		ITypeOpt type = resolveType(arguments, project);
		Collection categories = resolveCategories(arguments, project);
		// When false or absent, the target owns the link to the new item; when true, the new item
		// owns a link pointing back at the target.
		boolean backlink = arguments.getAsBoolean(BACKLINK, false);

		// Role and type are passed in only to decide whether the item can be created inside the
		// target's document.
		IWorkItem newWorkItem = createNewWI(workItem, project, role, type, backlink, context);
		newWorkItem.setType(type);
		newWorkItem.setTitle(workItem.getTitle());
		// Resolved categories are added to the new item's category collection rather than
		// replacing it.
		newWorkItem.getCategories().addAll(categories);

		addLink(workItem, newWorkItem, role, backlink, context);

		newWorkItem.doAutoAssign();

		// In the forward-link path addLink has already saved the new item once; this save stores
		// the changes made after that, including auto-assignment.
		newWorkItem.save();
	}



	/**
	 * Uses "relates_to" when the argument is absent; an id the project's link role enumeration
	 * does not define comes back phantom and is rejected.
	 */
	private ILinkRoleOpt resolveRole(IArguments arguments, ITrackerProject project) {
		String linkRoleId = arguments.getAsString(LINK_ROLE, "relates_to"); //$NON-NLS-1$
		ILinkRoleOpt role = (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption(linkRoleId);

		if (role.isPhantom()) {
			throw new UserFriendlyRuntimeException(
					Localization.getString(
							"core.workflow.executeTest.invalidWorkflowConfigurationUnknownLink",  //$NON-NLS-1$
							new String[] { LINK_ROLE, FUNCTION_NAME, linkRoleId })); 
		}
		return role;
	}

	/**
	 * Same pattern as resolveRole, with "task" as the default type id and the project's type
	 * enumeration as the source.
	 */
	private ITypeOpt resolveType(IArguments arguments, ITrackerProject project) {
		String typeId = arguments.getAsString(TYPE, "task"); //$NON-NLS-1$
		ITypeOpt type = (ITypeOpt) project.getWorkItemTypeEnum().wrapOption(typeId);
		if (type.isPhantom()) {
			throw new UserFriendlyRuntimeException(
					Localization.getString(
							"core.workflow.executeTest.invalidWorkflowConfigurationUnknownType",  //$NON-NLS-1$
							new String[] { TYPE, FUNCTION_NAME, typeId }));  
		}
		return type;
	}

	/**
	 * Each id is looked up in the project in set order, and the first unresolvable one throws, so
	 * a partial list is never returned; an empty set gives an empty list.
	 */
	private Collection resolveCategories(IArguments arguments, ITrackerProject project) {
		Collection categoryIds = arguments.getAsSet(CATEGORIES);
		Collection categories = new ArrayList(categoryIds.size());

		Iterator iter = categoryIds.iterator();
		while (iter.hasNext()) {
			String categoryId = (String) iter.next();
			ICategory category = project.getCategory(categoryId);
			if (category.isUnresolvable()) {
				throw new UserFriendlyRuntimeException(
						Localization.getString(
								"core.workflow.executeTest.invalidWorkflowConfigurationUnknownCategory",  //$NON-NLS-1$
								new String[] { CATEGORIES, FUNCTION_NAME, categoryId })); 
			}
			categories.add(category);
		}
		return categories;
	}

	/**
	 * Document creation needs all four conditions, for example backlink true, the target inside a
	 * document, role equal to that document's structure link role, and type in its allowed types.
	 * If any fails, including when the target is in no document, the item is created at project
	 * level.
	 */
	private IWorkItem createNewWI(IWorkItem workItem, ITrackerProject project, ILinkRoleOpt role, ITypeOpt type,
			boolean backlink, ICallContext<IWorkItem> context) {
		IModule module = workItem.getModule();
		IWorkItem newWorkItem;
		if (backlink
				&& module != null
				&& role.equals(module.getStructureLinkRole())
				&& module.getAllowedWITypes() != null
				&& module.getAllowedWITypes().contains(type)) {
			// The instance returned here is the one used for createWorkItem and save.
			module = context.prepareObjectForModification(module);
			newWorkItem = module.createWorkItem();
			module.save();
		} else {
			newWorkItem = project.createWorkItem();
		}
		return newWorkItem;
	}

	/**
	 * On a backlink the target is saved first if new. If the new item's document holds structure
	 * nodes for both items, the new node becomes a child of the target's node and the document is
	 * saved with no separate link. Otherwise the new item gets a plain link to the target.
	 */
	private void addLink(IWorkItem workItem, IWorkItem newWorkItem, ILinkRoleOpt role, boolean backlink,
			ICallContext<IWorkItem> context) {
		if (backlink) {
			if (!workItem.isPersisted()) {
				workItem.save(); //stored before the link is added
			}
			IModule module = newWorkItem.getModule();
			if (module != null) {
				module = context.prepareObjectForModification(module);
				IModule.IStructureNode oldWINode = module.getStructureNodeOfWI(workItem);
				IModule.IStructureNode newWINode = module.getStructureNodeOfWI(newWorkItem);
				// If either item has no node in the document, control falls through to an ordinary
				// link.
				if (oldWINode != null && newWINode != null) {
					oldWINode.addChild(newWINode);
					module.save();
					return;
				}
			}
			newWorkItem.addLinkedItem(workItem, role, null, false);
		} else {
			newWorkItem.save(); //stored before the link is added
			workItem.addLinkedItem(newWorkItem, role, null, false);
		}
	}

}
