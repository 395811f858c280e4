/*
 * Replaces each backlinkedWorkItems:term in a WorkItem query with
 * WatchedByQueryExpander.createWIQuery over the items that the named work items link to directly.
 * The term is an optional role id before '=', then an optional project id before '/', then the
 * work item id. The tracker service must be set before any expansion. Other indexes and null
 * queries pass through unchanged, and results are never re-sorted.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkedWorkItemsQueryExpander implements IQueryExpander {

    private static final String PROJECT_DELIM = "/";
    private static final String ROLE_DELIM = "=";

    private ITrackerService trackerService;

    /**
     * The value runs until whitespace or a closing parenthesis, so a term inside (...) stops
     * before the ')'.
     */
    private Pattern pattern = Pattern.compile("\\bbacklinkedWorkItems:[^\\s\\)]*");

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public String expandQuery(String index, String query) {
        if (!"WorkItem".equals(index) || query == null) {
            return query;
        }
        StringBuffer buff = new StringBuffer();
        int idx = 0;
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            buff.append(query.substring(idx, matcher.start()));
            buff.append(transformLinkQuery(matcher.group()));
            idx = matcher.end();
        }
        buff.append(query.substring(idx, query.length()));
        return buff.toString();
    }

    private String transformLinkQuery(String linkQuery) {
        String term = linkQuery.substring(linkQuery.indexOf(':') + 1);
        String roleId = null;
        String projectId = null;
        String workItemId = null;

        // Example: r=p/7 gives role r, project p and id 7; a plain 7 gives only the id, which is
        // then looked up by query instead of by project.
        int roleIdx = term.indexOf(ROLE_DELIM);
        if (roleIdx >= 0) {
            roleId = normalize(term.substring(0, roleIdx));
            term = term.substring(roleIdx + 1, term.length());
        }
        int projectIdx = term.indexOf(PROJECT_DELIM);
        if (projectIdx >= 0) {
            projectId = normalize(term.substring(0, projectIdx));
            // Only the first '/' splits, so any further slashes stay in the work item id.
            workItemId = normalize(term.substring(projectIdx + 1));
        } else {
            workItemId = normalize(term);
        }

        Collection<IWorkItem> linkedWorkItems = new ArrayList<IWorkItem>();
        // An empty id, as in r=p/, leaves the collection empty, and createWIQuery is still called
        // with it.
        if (workItemId != null) {
            Collection workItems = new ArrayList();
            if (projectId != null) {
                workItems.add(trackerService.getWorkItem(projectId, workItemId));
            } else {
                // Without a project, every work item matching the id: query is used, possibly
                // several.
                workItems = trackerService.queryWorkItems("id:" + workItemId, null);
            }

            for (Iterator iter = workItems.iterator(); iter.hasNext();) {
                IWorkItem workItem = (IWorkItem) iter.next();
                if (workItem.isUnresolvable()) {
                    continue;
                }
                Collection links = workItem.getLinkedWorkItemsStructsDirect();
                for (Iterator it = links.iterator(); it.hasNext();) {
                    ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) it.next();
                    String linkRoleId = link.getLinkRole() != null ? link.getLinkRole().getId() : null;
                    // When a role is given, links whose role id differs or whose role is null are
                    // dropped; without a role every link counts, and the same item may be added
                    // more than once.
                    if (roleId != null && !roleId.equals(linkRoleId)) {
                        continue;
                    }
                    if (link.getLinkedItem() != null) {
                        linkedWorkItems.add(link.getLinkedItem());
                    }
                }
            }
        }
        return WatchedByQueryExpander.createWIQuery(linkedWorkItems);
    }

    private String normalize(String s) {
        // Maps the empty string to null so that an empty role, project or id counts as absent.
        return s == null || s.length() > 0 ? s : null;
    }

    public List<SubterraURI> sortResult(String index, List<SubterraURI> result, String sort) {
        // no sort needed
        return result;
    }
}
