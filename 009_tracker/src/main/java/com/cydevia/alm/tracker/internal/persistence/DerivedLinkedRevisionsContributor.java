/*
 * Works out which revisions are linked to a work item, and which work items need recomputing when
 * revisions change, by matching work item IDs cited in revision messages. getObjectsToInvalidate
 * goes from updated revisions to work items: it builds an index query from each revision's
 * messages. getDerivedFields goes the other way: it checks a cache first, then falls back to
 * searching revisions by the work item IDs found in their messages. Both methods use the injected
 * index, resolver, accessor and repository service, so the setters must run before either method
 * is called.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.impl.DerivedLinkedRevisionsCache;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DerivedLinkedRevisionsContributor implements IDerivedFieldsContributor {
    private static final Logger log = Logger.getLogger(DerivedLinkedRevisionsContributor.class);
    /**
     * Index field for revisions that holds the work item IDs cited in their messages; it is
     * searched with both bare and project-qualified IDs.
     */
    private static final String WORK_ITEM_IDS_SEARCH_FIELD = "message.wiIds";

    private IObjectIndex objIndex;
    private IObjectResolver objResolver;
    private IObjectAccessor objAccessor;
    private IRepositoryService repositoryService;

    /**
     * Single-entry set filled in the constructor; the same instance is returned for every object.
     */
    private Set<String> derivedFieldIds = new HashSet<String>();

    public DerivedLinkedRevisionsContributor() {
        derivedFieldIds.add("linkedRevisionsDerived");
    }

    public void setObjectIndex(IObjectIndex index) {
        this.objIndex = index;
    }

    public void setObjectResolver(IObjectResolver resolv) {
        this.objResolver = resolv;
    }

    public void setObjectAccessor(IObjectAccessor accessor) {
        this.objAccessor = accessor;
    }

    public void setRepositoryService(IRepositoryService service) {
        this.repositoryService = service;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Set getObjectsToInvalidate(Collection updatedObjects) {
        Set<SubterraURI> uris = new HashSet<SubterraURI>();
        List<SubterraURI> revisionUris = new ArrayList<SubterraURI>();

        // Only revisions among the updated objects can change a work item's linked revisions, so
        // every other prototype is skipped here.
        for (Iterator iterator = updatedObjects.iterator(); iterator.hasNext();) {
            SubterraURI uri = (SubterraURI) iterator.next();
            IObjectId id = objResolver.getObjectIdForSubterraURI(uri);

            if ("Revision".equals(id.getLocalId().getPrototypeName())) {
                revisionUris.add(uri);
            }
        }

        if (!revisionUris.isEmpty()) {
            // Revisions are loaded in one batch call rather than one call per URI.
            List<IDataObject> revisions = objAccessor.getObjects(revisionUris);

            for (Iterator iter = revisions.iterator(); iter.hasNext();) {
                IDataObject revision = (IDataObject) iter.next();
                // The accessor may return null entries, and these are skipped.
                if (revision != null) {
                    // A failure on one revision is logged and the loop goes on, so the other
                    // revisions still add their work items.
                    try {
                        Collection<String> msgs = TrackerService.getRevisionMessages(repositoryService, revision);
                        String query = TrackerService.getLinkedWIsQueryFromRevisionMessages(msgs);
                        // A null query means the messages gave nothing to search for, so no lookup
                        // is made.
                        if (query != null) {
                            uris.addAll(objIndex.searchIndex("WorkItem", query, null));
                        }
                    } catch (Exception e) {
                        log.error("failed to search for workitems linked to revision: " + revision.getId(), e);
                    }
                }
            }
        }

        return uris;
    }

    @Override
    public Map getDerivedFields(IObjectId objectId, IDataObject dao) {
        String projectId = objectId.getContextId().getContextName();
        String workItemId = objectId.getLocalId().getObjectName();

        // The cache is asked with both the bare ID and the project-qualified ID; null means a miss
        // and triggers the index search below.
        Collection revisionUris = DerivedLinkedRevisionsCache.get(workItemId, projectId + "/" + workItemId);
        if (revisionUris == null) {
            // Example: project "P" and item "WI-1" give message.wiIds:"WI-1" OR
            // message.wiIds:"P/WI-1", which matches messages citing either form.
            String query = WORK_ITEM_IDS_SEARCH_FIELD + ":\"" + workItemId + "\"" +
                    " OR " +
                    WORK_ITEM_IDS_SEARCH_FIELD + ":\"" + projectId + "/" + workItemId + "\"";
            try {
                revisionUris = objIndex.searchIndex("Revision", query, null);
            } catch (Exception e) {
                log.error("Failed to get derived revisions list for Work Item: " + objectId, e);
            }
        }

        Map fields = new HashMap();
        // URIs from either the cache or the search are filtered against the work item before being
        // copied into a new list under the field ID.
        revisionUris = TrackerService.getFilteredRevisionUris(dao, revisionUris);
        fields.put("linkedRevisionsDerived", new ArrayList(revisionUris));
        return fields;
    }

    @Override
    public Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao) {
        return derivedFieldIds;
    }
}
