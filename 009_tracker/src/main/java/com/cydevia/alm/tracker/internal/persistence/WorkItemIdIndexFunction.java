/*
 * Indexes a work item under its own id by resolving the object's URI and returning two terms.
 * These are the bare work item id and the project id joined to it by PROJECT_DELIM. For project
 * "P" and id "7" the result is ["7", "P/7"].
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class WorkItemIdIndexFunction implements IIndexingFunction {

    private static final String PROJECT_DELIM = "/";
    private IObjectResolver objectResolver;

    public WorkItemIdIndexFunction(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // Unlike the feature-based functions, fieldName and attribs are ignored; only the object's
        // own id is used.
        SubterraURI workItemURI = object.getId();
        IObjectId objectId = objectResolver.getObjectIdForSubterraURI(workItemURI);
        String projectId = objectId.getContextId().getContextName();
        String workItemId = objectId.getLocalId().getObjectName();
        return new String[] { workItemId, projectId + PROJECT_DELIM + workItemId };
    }
}
