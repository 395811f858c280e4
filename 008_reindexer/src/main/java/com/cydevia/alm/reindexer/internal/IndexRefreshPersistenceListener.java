/*
 * Watches persistence events and starts a WorkItem index refresh when a user's name, a category's
 * name, or a time point's planned start or time changes. For each modified object it diffs the
 * previous revision against the new state, limited to the watched fields of that prototype, and
 * turns each relevant change into a query clause. The clauses of one event are OR-ed into a single
 * refresh job. setProjectService must run before events arrive, since it sets up the data service,
 * the diff manager and the field maps.
 */
package com.cydevia.alm.reindexer.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexRefreshPersistenceListener implements IPersistenceListener {

	private IProjectService projectService;
	private IIndexRefreshService indexRefreshService;
	private IDataService dataService;
	private IDiffManager diffManager;

	/**
	 * Field names per prototype whose change makes dependent work items stale; changes to other
	 * fields are ignored.
	 */
	private String[] userCheckedFields = { "name" };
	private String[] categoryCheckedFields = { "name" };
	private String[] timePointCheckedFields = { "earliestPlannedStart", "time" };

	/**
	 * Both maps are filled only by configureIgnoredFields, so they stay null until
	 * setProjectService has run.
	 */
	private Map<String, Collection<String>> checkedFieldsByProto;
	private Map<String, Set<String>> ignoredFieldsByProto;

	/**
	 * Besides storing the service, this derives the data service and diff manager and builds the
	 * field maps, so this setter is also the initialization step.
	 */
	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
		dataService = projectService.getDataService();
		diffManager = dataService.getDiffManager();
		configureIgnoredFields();
	}

	/**
	 * The ignored set of a prototype is all its key names minus the watched ones, so the diff
	 * manager compares only watched fields; a User with keys id, name and email gets the ignored
	 * set {id, email}.
	 */
	private void configureIgnoredFields() {
		checkedFieldsByProto = new HashMap<String, Collection<String>>();
		checkedFieldsByProto.put("User", Arrays.asList(userCheckedFields));
		checkedFieldsByProto.put("Category", Arrays.asList(categoryCheckedFields));
		checkedFieldsByProto.put("TimePoint", Arrays.asList(timePointCheckedFields));

		ignoredFieldsByProto = new HashMap<String, Set<String>>();
		for (String protoName : checkedFieldsByProto.keySet()) {
			IPrototype proto = dataService.getPrototype(protoName);
			HashSet<String> set = new HashSet<String>();
			set.addAll(proto.getKeyNames());
			Collection<String> checkedFields = checkedFieldsByProto.get(protoName);
			if (checkedFields != null) {
				set.removeAll(checkedFields);
			}
			ignoredFieldsByProto.put(protoName, set);
		}
	}

	public void setIndexRefreshService(IIndexRefreshService indexRefreshService) {
		this.indexRefreshService = indexRefreshService;
	}

	@Override
	public void handleEvent(IPersistenceEvent event) {
		Logger log = Logger.getLogger(this);
		try {
			IPObjectList modified = event.getModified();
			StringBuilder queryBuilder = new StringBuilder();
			// Two changed users u1 and u2 give "(author.id:u1 OR assignee.id:u1) OR (author.id:u2
			// OR assignee.id:u2)".
			for (Object obj : modified) {
				IPObject pobj = (IPObject) obj;
				String subquery = getWorkItemRefreshQuery(pobj, event.getPreviousRevision());
				if (subquery != null) {
					if (queryBuilder.length() > 0) {
						queryBuilder.append(" OR ");
					}
					queryBuilder.append(subquery);
				}
			}
			String query = queryBuilder.toString();
			// Nothing is scheduled when no object had a watched change; scope and node are passed
			// as null.
			if (query.length() > 0) {
				if (log.isInfoEnabled()) {
					log.info("Starting Work Item index refresh with query: " + query);
				}
				indexRefreshService.startIndexRefresh("WorkItem", query, null, null);
			}
		} catch (Exception e) {
			log.error("Failed to handle change event", e);
		}

	}

	/**
	 * Returns null when no watched field changed or the prototype has no rule, otherwise a clause
	 * selecting the work items that refer to the changed object.
	 */
	private String getWorkItemRefreshQuery(IPObject pobj, String previousRevision) {
		if (!isCheckedFieldChange(pobj, previousRevision)) {
			return null;
		}
		String protoName = pobj.getPrototype().getName();
		IContextId contextId = pobj.getContextId();
		if ("Category".equals(protoName)) {
			ICategory category = (ICategory) pobj;
			String projectId = contextId.getContextName();
			return "(categories.id:" + category.getId() + " AND project.id:" + projectId + ")";
		} else if ("TimePoint".equals(protoName)) {
			ITimePoint timePoint = (ITimePoint) pobj;
			Set<String> projectIds = new HashSet<String>();
			// A project context restricts to that project, and a group with a parent restricts to
			// every project nested below it. A group without a parent adds no ids, so the clause
			// then matches the time point in any project.
			IGroupEntity groupEntity = projectService.getGroupEntityForContextId(contextId);
			if (groupEntity instanceof IProject) {
				IProject project = (IProject) groupEntity;
				projectIds.add(project.getId());
			} else {
				IProjectGroup projectGroup = ((IProjectGroup) groupEntity);
				if (projectGroup.getParentProjectGroup() != null) {
					List<IProject> projects = projectGroup.getDeepContainedProjects();
					for (IProject project : projects) {
						projectIds.add(project.getId());
					}
				}
			}
			// Time point T1 in a group holding projects p1 and p2 gives "(timePoint.id:T1 AND
			// (projectId:p1 OR projectId:p2))".
			String query = "timePoint.id:" + timePoint.getId();
			if (!projectIds.isEmpty()) {
				String contextQuery = createContextQuery(projectIds);
				query = "(" + query + " AND (" + contextQuery + "))";
			}
			return query;
		} else if ("User".equals(protoName)) {
			IUser user = (IUser) pobj;
			String userId = user.getId();
			return "(author.id:" + userId + " OR assignee.id:" + userId + ")";
		}
		return null;
	}

	private String createContextQuery(Set<String> projectIds) {
		StringBuilder query = new StringBuilder();
		for (String projectId : projectIds) {
			if (query.length() > 0) {
				query.append(" OR ");
			}
			query.append("projectId:" + projectId);
		}
		return query.toString();
	}

	/**
	 * The previous state is loaded at the event's previous revision and diffed against the current
	 * object, skipping ignored fields; the first diff on a watched field name returns true.
	 */
	private boolean isCheckedFieldChange(IPObject object, String previousRevision) {
		String protoName = object.getPrototype().getName();
		Collection<String> checkedFields = checkedFieldsByProto.get(protoName);
		if (checkedFields == null || checkedFields.isEmpty()) {
			return false;
		}
		IPObject beforeObject = dataService.getVersionedInstance(object.getObjectId(), previousRevision);
		IFieldDiff[] fieldDiffs = diffManager.generateDiff(beforeObject, object, ignoredFieldsByProto.get(protoName));
		if (checkedFields != null) {
			for (IFieldDiff fieldDiff : fieldDiffs) {
				if (checkedFields.contains(fieldDiff.getFieldName())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
