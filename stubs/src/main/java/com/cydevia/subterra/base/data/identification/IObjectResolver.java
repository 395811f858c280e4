// Stand-in for the host's mapping between object ids and their URIs.
package com.cydevia.subterra.base.data.identification;

import com.cydevia.subterra.base.SubterraURI;

public interface IObjectResolver {

    IObjectId getObjectIdForSubterraURI(SubterraURI uri);

    SubterraURI getSubterraURIForObjectId(IObjectId objectId);

    /** The name of the prototype with the URI (the text after the last ':' of the URI, decoded). */
    default String getDataPrototypeNameForSubterraURI(SubterraURI prototypeUri) {
        String s = prototypeUri.toString();
        try {
            return java.net.URLDecoder.decode(s.substring(s.lastIndexOf(':') + 1), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URI of the object with the local id in the context. */
    default SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId) {
        return getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(contextId, localId));
    }

    /** The URI of the prototype with the name (the data service's prototype URIs: "subterra:data-service:prototypes:" and the encoded name). */
    default SubterraURI getSubterraURIForDataPrototypeName(String prototypeName) {
        try {
            return SubterraURI.fromString("subterra:data-service:prototypes:" + java.net.URLEncoder.encode(prototypeName, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
