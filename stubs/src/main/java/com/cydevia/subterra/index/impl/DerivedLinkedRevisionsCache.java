// Stand-in for the host index's scope of an indexing run that remembers which revisions name which work items (as "id" or "project/id") while revisions are indexed.
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DerivedLinkedRevisionsCache implements AutoCloseable {

    private static final ThreadLocal<Map<String, Set<String[]>>> CACHE = new ThreadLocal<>();

    private final Map<String, Set<String[]>> previous;

    /** Opens the scope on the current thread until closed. */
    public DerivedLinkedRevisionsCache() {
        previous = CACHE.get();
        CACHE.set(new HashMap<>());
    }

    /** Remembers that the revision of the repository names the work items (outside a scope: nothing). */
    public static void put(String repositoryName, String revision, List<String> workItemIds) {
        Map<String, Set<String[]>> cache = CACHE.get();
        if (cache != null) {
            for (String id : workItemIds) {
                cache.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(new String[] { repositoryName, revision });
            }
        }
    }

    /** The URIs of the revisions remembered for the work item by either of its names; null outside a scope. */
    public static Collection<SubterraURI> get(String workItemId, String projectAndWorkItemId) {
        Map<String, Set<String[]>> cache = CACHE.get();
        if (cache == null) {
            return null;
        }
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        Set<SubterraURI> result = new LinkedHashSet<>();
        for (String key : new String[] { workItemId, projectAndWorkItemId }) {
            for (String[] revision : cache.getOrDefault(key, new LinkedHashSet<>())) {
                IRevision r = dataService.getRevision(revision[0], revision[1]);
                if (r != null) {
                    result.add(r.getUri());
                }
            }
        }
        return new ArrayList<>(result);
    }

    @Override
    public void close() {
        CACHE.set(previous);
    }
}
