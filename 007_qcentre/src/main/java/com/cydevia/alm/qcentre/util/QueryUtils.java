package com.cydevia.alm.qcentre.util;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers that build work item query strings and run them through the tracker service.
 */
public class QueryUtils {

	/**
	 * Looked up once when the class loads, so the platform must be running before QueryUtils is
	 * first used.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

	public static final String FIELD = ":";
	
	public static final String FEATURE = ".";
	
	public static final String EMPTY_QUERY = "";
	
	public static final String AND = " AND ";
	
	public static final String AND_NOT = " AND NOT ";
	
	private static final String NOT = "NOT";
	
	private QueryUtils() {
	}

	public static class NamedQuery {

		private String id;
		
		private String name;
		
		private String query;
		
		public NamedQuery(String id, String name, String query) {
			super();
			this.id = id;
			this.name = name;
			this.query = query;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getQuery() {
			return query;
		}
		
	}
	
	public static String adjustQuery(String query, String projectId) {
		return adjustQuery(query, projectId, false);
	}
	
	/**
	 * For project "P" and query "type:bug" this gives "(project.id:P) AND (type:bug)"; with
	 * unresolvedOnly it adds " AND NOT HAS_VALUE:resolution".
	 */
	public static String adjustQuery(String query, String projectId, boolean unresolvedOnly) {
		String projectPart = new StringBuilder("project").append(FEATURE).append("id").append(FIELD).append(projectId).toString();
		String result = andQuery(projectPart, query);
		if (unresolvedOnly) {
			String unresolvedPart = "NOT HAS_VALUE:resolution";
			result = andQuery(result, unresolvedPart);
		}
		return result;
	}

	/**
	 * A null or empty id array leaves the query unchanged, so it is not limited to any project.
	 */
	public static String adjustQuery(String adjustedQuery, String[] projectIds) {
		if (projectIds == null || projectIds.length == 0) {
			return adjustedQuery;
		} if (projectIds.length == 1) {
			return adjustQuery(adjustedQuery, projectIds[0]);
		} else {
			// Several ids are ORed in one group, e.g. "(project.id:A OR project.id:B)", which is
			// then ANDed with the query.
			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			for (int i = 0; i< projectIds.length; i++) {
				if (i > 0) {
					buffer.append(" OR ");
				}
				buffer.append(new StringBuilder("project").append(FEATURE).append("id").append(FIELD).append(projectIds[i]).toString());
			}
			buffer.append(")");
			return andQuery(buffer.toString(), adjustedQuery);
		}
	}
	
	/**
	 * Neither argument may be null. An empty or blank side drops out, and a lone side is returned
	 * without parentheses.
	 */
	public static String andQuery(final String queryA, final String queryB) {
		String qA = queryA.trim();
		String qB = queryB.trim();
		if (qA.length() == 0 && qB.length() == 0) {
			return "";
		} else if (qA.length() == 0) {
			return qB;
		} else if (qB.length() == 0) {
			return qA;
		} else {
			// Parts beginning with NOT and holding no OR stay unwrapped; every other part gets
			// parentheses so its own OR operators cannot bind across the AND.
			if (!qA.startsWith(NOT) || qA.contains(" OR ")) {
				qA = new StringBuilder("(").append(qA).append(")").toString();
			}
			if (!qB.startsWith(NOT) || qB.contains(" OR ")) {
				qB = new StringBuilder("(").append(qB).append(")").toString();
			}
			return new StringBuilder(qA).append(AND).append(qB).toString();
		}
	}

	public static int getItemQuerySize(String adjustedQuery, String projectId) {
		return getItemQuerySize(adjustQuery(adjustedQuery, projectId));
	}

	public static int getItemQuerySize(String adjustedQuery, String[] projectIds) {
		return getItemQuerySize(adjustQuery(adjustedQuery, projectIds));
	}
	
	/**
	 * Runs the full query just to count the hits.
	 */
	public static int getItemQuerySize(String adjustedQuery) {
		return trackerService.queryWorkItems(adjustedQuery, null).size();
	}

	public static Collection doItemQuery(String adjustedQuery) {
		return doItemQuery(adjustedQuery, null);
	}

	public static Collection doItemIdsQuery(String adjustedQuery, String sortBy) {
		Collection items = doItemQuery(adjustedQuery, sortBy);
		Collection itemsIds = new ArrayList(items.size());
		Iterator iter = items.iterator();
		while(iter.hasNext()) {
			IWorkItem workItem = (IWorkItem) iter.next();
			itemsIds.add(workItem.getLocalId().getObjectName());
		}
		return itemsIds;
	}
	
	public static Collection doItemQuery(String adjustedQuery, String sortBy) {
		return trackerService.queryWorkItems(adjustedQuery, sortBy);
	}
	
	/**
	 * Checks one item against the query by searching for its id inside its own project;
	 * unresolvable items always fail.
	 */
	public static boolean satisfiesQuery(IWorkItem item, final String coverageQuery) {
		if (item.isUnresolvable()) {
			return false;
		} else {
			String itemId = item.getId();
			String projectId = item.getProject().getLocalId().getObjectName();
			String query = andQuery(new StringBuilder("id").append(FIELD).append(itemId).toString(), coverageQuery);
			if (getItemQuerySize(adjustQuery(query, projectId)) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static boolean satisfiesQuery(SubterraURI subterraURI, final String coverageQuery) {
		return satisfiesQuery(trackerService.getWorkItem(subterraURI), coverageQuery);
	}

}
