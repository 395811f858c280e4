/*
 * Reads the link list from the attribute's feature name. The role enumeration is looked up once,
 * in the context of the work item being indexed. Each link whose role option says parent is then
 * resolved to its target's context and object name.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This indexing function collects all parents of a work item (linked work items whose link role
 * is marked as 'parent') and indexes them as 'projectId/workItemId' values.
 */
public class ParentWorkItemIndexFunction implements IIndexingFunction {

    private static final String PROJECT_DELIM = "/";

    private IObjectResolver objResolver;

    private IDataService dataService;

    public void setObjectResolver(IObjectResolver objResolver) {
        this.objResolver = objResolver;
    }

    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName,
            @NotNull IFieldAttributes attribs) {
        // This key selects the enumeration that defines the roles of linked work items.
        final String LIST_ROLE = "linkedWorkItems.LIST.role";
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> links = (Collection<Map<String, Object>>) object
                .getValue(attribs.getFeatureName());
        // Both setters must have been called before this point. With no links, neither the
        // resolver nor the data service is used.
        if (links != null && !links.isEmpty()) {
            IObjectId objectId = objResolver.getObjectIdForSubterraURI(object.getId());
            IEnumeration roleEnum = dataService.getEnumerationForKey("WorkItem", LIST_ROLE,
                    objectId.getContextId());
            List<String> strings = new ArrayList<String>(links.size());
            for (Iterator<Map<String, Object>> iter = links.iterator(); iter.hasNext();) {
                Map<String, Object> link = iter.next();
                String roleId = (String) link.get("role");
                SubterraURI workItemURI = (SubterraURI) link.get("workItem");
                // Links missing either a role or a target are skipped.
                if (workItemURI != null && roleId != null) {
                    IEnumOption option = roleEnum.wrapOption(roleId);
                    // Only a "parent" property reading "true", in any case, counts. A missing
                    // property does not.
                    boolean parent = Boolean.valueOf(option.getProperty("parent")).booleanValue();
                    if (parent) {
                        IObjectId linkedObjectId = objResolver.getObjectIdForSubterraURI(workItemURI);
                        String projectId = linkedObjectId.getContextId().getContextName();
                        String workItemId = linkedObjectId.getLocalId().getObjectName();
                        // For example, a parent link to WI-9 in project Q adds "Q/WI-9". Two
                        // parent links to the same target add the value twice.
                        strings.add(projectId + PROJECT_DELIM + workItemId);
                    }
                }
            }
            return strings.toArray(new String[strings.size()]);
        }
        return new String[0];
    }
}
