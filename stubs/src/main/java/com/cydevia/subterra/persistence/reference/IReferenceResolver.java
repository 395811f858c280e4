// Stand-in for the host persistence's resolver of stored references (object names) to object URIs.
package com.cydevia.subterra.persistence.reference;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.ParseException;

public interface IReferenceResolver {

    /** The URI of the object of the prototype that the stored reference names within the context. */
    SubterraURI deserializeReference(String reference, SubterraURI prototypeUri, IContextId contextId) throws ParseException;
}
