// Stand-in for the host's serializer of a struct-typed field value (a Map) to and from its stored form (an XML element).
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Map;

public interface IStructValueSerializer {

    /** Whether the value is stored as absent. */
    boolean isNullValueOrEmptyCollection(Map value);

    /** Writes the value below the context (the parent XML node); accessor reads other objects. */
    Object serializeValue(IObjectResolver resolver, Object accessor, Object context, IDataObject dao, IStructType type, Map value);

    /** The value read from its stored form; refres resolves references to other objects. */
    Object deserializeValue(IObjectResolver resolver, Object refres, IContextId contextId, String featureName, Object value, IStructType type);
}
