// Stand-in for the host's function that computes the index terms of a field.
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;

public interface IIndexingFunction {

    String[] getIndexingData(IDataObject object, String fieldName, IFieldAttributes attribs);

    /** The index hands the function its object resolver; functions that need none ignore it. */
    default void setObjectResolver(IObjectResolver objectResolver) {
    }

    /** The index hands the function its access to other objects' data; functions that need none ignore it. */
    default void setObjectAccessor(IObjectAccessor objectAccessor) {
    }
}
