/*
 * Finds the root comments of a module that refer to a given work item. The first lookup builds a
 * map from each referred work item's id, with its revision stripped, to its comments in the order
 * getRootComments returns them. Later lookups reuse that map, so root comments are read only once
 * per instance.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleReferencedCommentsFinder {

    private IModule module;
    Map<IObjectId, List<IModuleComment>> map;

    public ModuleReferencedCommentsFinder(IModule module) {
	this.module = module;
    }

    /**
     * A null module or work item gives an empty list. Otherwise the map's own list is returned,
     * not a copy.
     */
    public List<IModuleComment> findCommentIdsFor(IWorkItem workItem) {
	if ((this.module == null) || (workItem == null)) {
	    return Collections.emptyList();
	}

	if (this.map == null) {
	    fillMap();
	}

	IObjectId objectId = removeRevision(workItem.getObjectId());
	List<IModuleComment> list = this.map.get(objectId);
	if (list == null) {
	    return Collections.emptyList();
	}

	return list;
    }

    private void fillMap() {
	this.map = new LinkedHashMap<>();

	IPObjectList comments = this.module.getRootComments();
	Iterator iterator = comments.iterator();
	while (iterator.hasNext()) {
	    IModuleComment comment = (IModuleComment) iterator.next();

	    IWorkItem referredWorkItem = comment.getReferredWorkItem();
	    // Comments not tied to a work item are left out of the map.
	    if (referredWorkItem == null) {
		continue;
	    }

	    IObjectId objectId = removeRevision(referredWorkItem.getObjectId());
	    List<IModuleComment> list = this.map.get(objectId);
	    if (list == null) {
		list = new ArrayList<IModuleComment>();
		this.map.put(objectId, list);
	    }

	    list.add(comment);
	}
    }

    /**
     * Revisions are stripped on both the comment side and the lookup side, so a work item in any
     * revision matches the comments that refer to it.
     */
    private IObjectId removeRevision(IObjectId objectId) {
	// Strip the revision so that objects match regardless of revision.
	if (objectId.getLocalId().getRevision() != null) {
	    return ObjectId.getCrossContextObjectId(objectId.getContextId(), objectId.getLocalId().removeRevision());
	}

	return objectId;
    }

}
