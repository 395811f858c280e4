// Stand-in for the host's service of calculated fields: fields whose values are computed from other fields of the item and of its children.
package com.cydevia.platform.persistence;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.subterra.base.data.identification.IContextId;

public interface ICalculatedFieldsService {

    /** Starts the job that recalculates the calculated fields of the items of the context. */
    void recalculate(IContextId contextId) throws GenericJobException;

    /** As above, run on the cluster node (null: any). */
    void recalculate(IContextId contextId, String nodeId) throws GenericJobException;

    /** The ids of the object's fields that are calculated; the stand-in's field definitions have no calculation, so none are. */
    default java.util.Set<String> getCalculatedFieldIds(com.cydevia.platform.persistence.model.IPObject object) {
        return java.util.Collections.emptySet();
    }
}
