/*
 * IDataObject with an added revision accessor returning a boxed Long.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.subterra.base.data.object.IDataObject;

public interface IDbDataObject extends IDataObject {
    Long getRevision();
}
