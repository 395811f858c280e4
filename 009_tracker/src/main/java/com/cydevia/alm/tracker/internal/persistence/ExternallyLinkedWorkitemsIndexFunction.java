/*
 * Turns each external work-item link into search keys built from the project id, work-item id,
 * host and optional role. For every link map with a "workItemURI", the project and item ids are
 * pulled out of the URI with uriPattern. They are then written in several forms, so a query can
 * match on the bare id or on a more qualified one.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ExternallyLinkedWorkitemsIndexFunction implements IIndexingFunction {

    /**
     * PROJECT_DELIM and HOST_DELIM are both "/", so a host-qualified key reads host/project/id;
     * ROLE_DELIM puts "role=" in front of a key.
     */
    private static final String PROJECT_DELIM = "/";
    private static final String ROLE_DELIM = "=";
    private static final String HOST_DELIM = "/";

    // in fragment: /project/<projectId>/resource?id=<resourceUri>&whatever
    // returns group(1) == project id, group(2) == resource id
    private static final Pattern uriPattern = Pattern.compile("/project/([^/]*)/.*?.*id=([^&]*)");

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        final Collection links = (Collection) object.getValue(fieldName);
        if (links == null || links.isEmpty()) {
            return new String[0];
        }

        final List<String> result = new ArrayList<String>(links.size());
        for (final Iterator iterator = links.iterator(); iterator.hasNext();) {
            final Map externalLink = (Map) iterator.next();
            final URI uri = (URI) externalLink.get("workItemURI");
            if (uri != null) {
                // URIs without a fragment are matched on their scheme-specific part instead.
                String fragment = uri.getFragment();
                if (fragment == null) {
                    fragment = uri.getSchemeSpecificPart();
                }

                // find() looks for the pattern anywhere in the text, and the greedy ".*" before
                // "id=" means the last "id=" supplies the work-item id. A single link that does
                // not match throws and aborts indexing of the whole object.
                final Matcher m = uriPattern.matcher(fragment);
                if (!m.find()) {
                    throw new IllegalArgumentException("Invalid external work item URI: " + uri);
                }
                final String projectId = m.group(1);
                final String workItemId = m.group(2);

                final String roleId = (String) externalLink.get("role");
                final String host = uri.getHost();

                // Example: host "h", fragment "/project/P1/item?id=WI-7" and role "parent" give
                // WI-7, P1/WI-7, h/P1/WI-7, then parent=WI-7, parent=P1/WI-7 and parent=h/P1/WI-7;
                // without a role only the first three are added.
                result.add(workItemId);
                result.add(projectId + PROJECT_DELIM + workItemId);
                result.add(host + HOST_DELIM + projectId + PROJECT_DELIM + workItemId);

                if (roleId != null) {
                    result.add(roleId + ROLE_DELIM + workItemId);
                    result.add(roleId + ROLE_DELIM + projectId + PROJECT_DELIM + workItemId);
                    result.add(roleId + ROLE_DELIM + host + HOST_DELIM + projectId + PROJECT_DELIM + workItemId);
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

}
