/*
 * Turns each work-item link into search keys, so an object can be found by linked item id,
 * optionally qualified by project and link role. Each link map's "workItem" URI is resolved
 * through the constructor's resolver into a project (context name) and an item id (object name).
 */
package com.cydevia.alm.tracker.internal.persistence;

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

public class LinkedWorkitemsIndexFunction implements IIndexingFunction {

    private static final String PROJECT_DELIM = "/";
    private static final String ROLE_DELIM = "=";
    private IObjectResolver objectResolver;


    public LinkedWorkitemsIndexFunction(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }


    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        final Collection links = (Collection) object.getValue(fieldName);
        if ((links == null) || links.isEmpty()) {
            return new String[0];
        }

        final List strings = new ArrayList(links.size());
        for (final Iterator iter = links.iterator(); iter.hasNext();) {
            final Map link = (Map) iter.next();
            final SubterraURI workItemURI = (SubterraURI) link.get("workItem");
            // Links without a work-item URI add nothing, so the array may be shorter than the link
            // list.
            if (workItemURI != null) {
                final IObjectId objectId = objectResolver.getObjectIdForSubterraURI(workItemURI);
                String projectId = objectId.getContextId().getContextName();
                String workItemId = objectId.getLocalId().getObjectName();

                String roleId = (String)link.get("role");

                // Example: project "P1", item "WI-7" and role "parent" give WI-7, P1/WI-7,
                // parent=WI-7 and parent=P1/WI-7; a link without a role gives only the first two.
                // Keys from different links are not deduplicated.
                strings.add(workItemId);
                strings.add(projectId + PROJECT_DELIM + workItemId);
                if (roleId != null) {
                    strings.add(roleId + ROLE_DELIM + workItemId);
                    strings.add(roleId + ROLE_DELIM + projectId + PROJECT_DELIM + workItemId);
                }
            }
        }

        return (String[]) strings.toArray(new String[strings.size()]);
    }

}
