/*
 * Resolves revisions of module data objects and flattens a module's tree of work item references
 * into one list. getWorkItems reads the "rootNode" map, and getChildWorkItems walks each node's
 * "children" recursively. Each node becomes a ModuleWorkItem holding a URI pinned to the node's
 * "frozenRevision" and an "external" flag. All conversion between URIs and object ids goes through
 * the object resolver, which is looked up from the platform when the instance is created.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ModuleWorkItemUtils {

	private final @NotNull IObjectResolver objectResolver= (IObjectResolver)PlatformContext.getPlatform().lookupService(IObjectResolver.class);

	@SuppressWarnings("unchecked")
	public long getModuleRevision(final @NotNull IDataObject moduleDao) {
		IObjectId moduleId= objectResolver.getObjectIdForSubterraURI(moduleDao.getId());
		String revision= moduleId.getLocalId().getRevision();
		if (revision==null) {
			revision= (String)moduleDao.getValue("revision");
		}
		return Long.parseLong(revision);
	}

	public long getModuleRevision(final @NotNull SubterraURI moduleUri) {
		IObjectId objectId= objectResolver.getObjectIdForSubterraURI(moduleUri);
		String revision= objectId.getLocalId().getRevision();
		// Unlike the data object variant, there is no fallback here: a URI without a revision
		// yields 0.
		return revision!=null ? Long.parseLong(revision) : 0;
	}

	@SuppressWarnings("unchecked")
	public @NotNull List<ModuleWorkItem> getWorkItems(final @NotNull IDataObject moduleDao) {
		Map<String, Object> root= (Map<String, Object>)moduleDao.getValue("rootNode");
		// A module without a root node has no work items, so it gets an empty list rather than an
		// error.
		if (root==null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(getChildWorkItems(root));
	}

	@SuppressWarnings("unchecked")
	private @NotNull List<ModuleWorkItem> getChildWorkItems(final @NotNull Map<String, Object> parent) {
		List<ModuleWorkItem> result= new LinkedList<ModuleWorkItem>();
		List<Map<String, Object>> workItems= (List<Map<String, Object>>)parent.get("children");
		for (Map<String, Object> workItem:workItems) {
			SubterraURI uri= getChildWorkItemUri(workItem);
			boolean external= isChildWorkItemExternal(workItem);
			result.add(new ModuleWorkItem(uri, external));
			result.addAll(getChildWorkItems(workItem));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private @NotNull SubterraURI getChildWorkItemUri(final @NotNull Map<String, Object> workItem) {
		SubterraURI workItemUri= (SubterraURI)workItem.get("workItem");
		// Rebuilds the referenced URI so that its local id carries the node's "frozenRevision"
		// value, keeping the original context id.
		IObjectId workItemId= objectResolver.getObjectIdForSubterraURI(workItemUri);
		String frozenRevision= (String)workItem.get("frozenRevision");
		ILocalId localId= workItemId.getLocalId().setRevision(frozenRevision);
		return objectResolver.getSubterraURIForObjectId(workItemId.getContextId(), localId);
	}

	private boolean isChildWorkItemExternal(final @NotNull Map<String, Object> workItem) {
		Boolean external= (Boolean)workItem.get("external");
		// A missing "external" entry counts as not external.
		return external!=null ? external : false;
	}
}
