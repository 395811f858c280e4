/*
 * Rewrites work item queries so that each watchedBy:<user id> term becomes a query on the ids of
 * the work items that user watches. expandQuery finds every such term with a regex and copies the
 * text between terms unchanged. It passes each matched term to transformWatchedByQuery, which
 * looks the user up through the tracker service, and then to createWIQuery, which builds an OR of
 * quoted project/id pairs. setTrackerService must be called before any query on the WorkItem index
 * is expanded. Queries on other indexes pass through untouched, and sortResult keeps the given
 * order.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchedByQueryExpander implements IQueryExpander {
	
	/**
	 * A query that can match nothing, because it requires every document and no document at once.
	 */
	private static final String EMPTY_LIST = "(*:* AND NOT *:*)";
	private static final String PROJECT_DELIM = "/";
	
	
	private ITrackerService trackerService;
	private Pattern pattern;
	
	
	public WatchedByQueryExpander() {
		// A term ends at the first whitespace or closing parenthesis, so "(watchedBy:u1)" yields
		// "watchedBy:u1". The leading word boundary stops a match inside a longer word such as
		// "notwatchedBy:".
		pattern = Pattern.compile("\\bwatchedBy:[^\\s\\)]*");
	}
	
	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
	}
	
	/**
	 * Only non-null queries on the "WorkItem" index are rewritten. For example, "type:task AND
	 * watchedBy:u1" becomes "type:task AND " followed by the id query for u1's watched items.
	 */
	public String expandQuery(String index, String query) {
		if ("WorkItem".equals(index) && query != null) {
			StringBuffer buff = new StringBuffer();
			int idx = 0;
			Matcher matcher = pattern.matcher(query);
			while(matcher.find()) {
				buff.append(query.substring(idx, matcher.start()));
				buff.append(transformWatchedByQuery(matcher.group()));
				idx = matcher.end();
			}
			
			// Copies the tail after the last match. With no match at all, this copies the whole
			// query, so the result equals the input.
			buff.append(query.substring(idx, query.length()));
			
			return buff.toString();
		}
		return query;
	}
	
	private String transformWatchedByQuery(String part) {
		// The user id is everything after the first colon and may be empty, as in "watchedBy:".
		String id = part.substring(part.indexOf(':') + 1);
		ITrackerUser user = trackerService.getTrackerUser(id);
		if (user == null || user.isUnresolvable() || user.getWatchedItems() == null || user.getWatchedItems().size() == 0) {
			// A missing or unresolvable user, or one with no watched items, gets an id term made
			// of only the delimiter rather than EMPTY_LIST.
			return "id:" + PROJECT_DELIM;
		} else {
			IPObjectList items = user.getWatchedItems();
			return createWIQuery(items);
		}
	}
	
	/**
	 * Objects that are not work items are skipped, and a null or work-item-free collection gives
	 * EMPTY_LIST. Two items P/1 and P/2 give id:("P/1" OR "P/2"), while a single item gives
	 * id:"P/1" without parentheses.
	 */
	public static String createWIQuery(Collection<? extends IPObject> items) {
		if (items == null) {
			return EMPTY_LIST;
		}
		List<IWorkItem> wis = new ArrayList<IWorkItem>(); 
		for (IPObject obj: items) {
			if (obj instanceof IWorkItem) {
				wis.add((IWorkItem)obj); 
			}
		}
		if (wis.isEmpty()) {
			return EMPTY_LIST;
		}
		StringBuffer buff = new StringBuffer();
		buff.append("id:");
		// Parentheses are added only for several ids, so that every OR alternative stays bound to
		// the id field.
		if (wis.size() > 1) {
			buff.append('(');
		}
		for (Iterator<IWorkItem> it = wis.iterator(); it.hasNext(); ) {
			IWorkItem wi = it.next();
			String linkProjectId = wi.getObjectId().getContextId().getContextName();
			String linkWorkItemId = wi.getObjectId().getLocalId().getObjectName();
			buff.append('"');
			buff.append(linkProjectId).append(PROJECT_DELIM).append(linkWorkItemId);
			buff.append('"');
			if (it.hasNext()) {
				buff.append(" OR ");
			}
		}
		if (wis.size() > 1) {
			buff.append(')');
		}
		return buff.toString();
	}
	
	/**
	 * Expansion does not change ranking, so the URIs come back in the order received.
	 */
	public List<SubterraURI> sortResult(String index, List<SubterraURI> uris, String sort) {
		return uris;
	}

}
