/*
 * Answers parent and child questions for work items only; any other prototype gets an empty set.
 * Children are found by searching the WorkItem index for a parentWorkItem value in the
 * "project/id" form that ParentWorkItemIndexFunction emits. Parents are read from the stored work
 * item's linkedWorkItems, keeping the links whose role option has a "parent" property of true. The
 * index, resolver and accessor must be set through their setters before either method runs. The
 * data service is looked up from the platform on first need.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IObjectHierarchyProvider;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.QueryIndexException;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ObjectHierarchyProvider implements IObjectHierarchyProvider {

    private static final Logger log = Logger.getLogger(ObjectHierarchyProvider.class);

    /**
     * MessageFormat fills in {0} with the project and {1} with the work item id. For example,
     * project "P" and id "WI-7" give parentWorkItem:"P/WI-7".
     */
    private static final String PARENT_QUERY_FORMAT = "parentWorkItem:\"{0}/{1}\"";
    
    private IObjectIndex objIndex;
    private IObjectResolver objResolver;
    private IObjectAccessor objAccessor;
    
    private IDataService dataService;
    
    public void setObjectIndex(IObjectIndex index) {
        this.objIndex = index;
    }
    
    public void setObjectResolver(IObjectResolver objResolver) {
        this.objResolver = objResolver;
    }
    
    public void setObjectAccessor(IObjectAccessor objAccessor) {
        this.objAccessor = objAccessor;
    }
    
    private IDataService getDataService() {
        // The first call caches the platform's service, and later calls reuse it.
        if (dataService == null) {
              dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }
        return dataService;
    }
    
    @Override
    public Set<IObjectId> getChildren(IObjectId id) {
        if (!"WorkItem".equals(id.getLocalId().getPrototypeName())) {
            // only WorkItem is supported for resolving its children
            return Collections.emptySet();
        }
        Set<IObjectId> childrenIds = new HashSet<IObjectId>();
        try {
            String query = createChildrenQuery(id);
            // Each URI the query returns is resolved back to an object id. The set removes
            // repeats.
            ISparseList<SubterraURI> childrenUris = objIndex.searchIndex("WorkItem", query, null);
            for (Iterator<SubterraURI> iter = childrenUris.iterator(); iter.hasNext();) {
                SubterraURI childUri = iter.next();
                IObjectId childId = objResolver.getObjectIdForSubterraURI(childUri);
                childrenIds.add(childId);
            }
        } catch (IndexException e) {
            // Query failures are only logged, so callers get whatever ids were collected before
            // the failure, possibly none, instead of an exception.
            log.error("Failed to find children of " + id, e);
        } catch (QueryIndexException e) {
            log.error("Failed to find children of " + id, e);
        }
        return childrenIds;
    }
    
    private String createChildrenQuery(IObjectId objId) {
        String id = objId.getLocalId().getObjectName();
        String projectId = objId.getContextId().getContextName();
        return MessageFormat.format(PARENT_QUERY_FORMAT, projectId, id);
    }

    @Override
    public Set<IObjectId> getParents(IObjectId id) {
        if (!"WorkItem".equals(id.getLocalId().getPrototypeName())) {
            // only WorkItem is supported for resolving its parents
            return Collections.emptySet();
        }
        String key = "linkedWorkItems.LIST.role";
        // Link roles are looked up in the enumeration of the child work item's own context.
        IEnumeration roleEnum  = getDataService().getEnumerationForKey("WorkItem", key, id.getContextId());
        Set<IObjectId> parentIds = new HashSet<IObjectId>();
        IDataObject dao = objAccessor.getObject(objResolver.getSubterraURIForObjectId(id));
        // A work item that cannot be loaded has no known parents.
        if (dao != null) {
            @SuppressWarnings("unchecked")
            Collection<Map<String, Object>> links = (Collection<Map<String, Object>>) dao.getValue("linkedWorkItems");
            if (links != null) {
                for (Iterator<Map<String, Object>> iter = links.iterator(); iter.hasNext();) {
                    Map<String, Object> link  = iter.next();
                    SubterraURI workItemURI = (SubterraURI) link.get("workItem");
                    // Links without a target work item are ignored.
                    if (workItemURI != null) {
                        String roleId = (String) link.get("role");
                        IEnumOption option = roleEnum.wrapOption(roleId);
                        // Boolean.valueOf is true only for "true", ignoring case. A missing
                        // property counts as not a parent.
                        boolean parent = Boolean.valueOf(option.getProperty("parent")).booleanValue();
                        if (parent) {
                            // The parent id comes from the link's URI, so parents in other
                            // contexts are returned as well.
                            IObjectId parentId = objResolver.getObjectIdForSubterraURI(workItemURI);
                            parentIds.add(parentId);
                        }
                    }
                }

            }
        }
        return parentIds;
    }
}
