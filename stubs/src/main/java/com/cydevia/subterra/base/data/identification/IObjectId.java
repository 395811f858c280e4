// Stand-in for the host's global id of an object (context id plus local id).
package com.cydevia.subterra.base.data.identification;

public interface IObjectId {

    IContextId getContextId();

    ILocalId getLocalId();

    /** "context$prototype$name", as getObjectIdFromString of ObjectId reads it. */
    String toNormalizedString();

    /** This id with another local id. */
    IObjectId setLocalId(ILocalId localId);

    /** This id without a revision. */
    IObjectId removeRevision();
}
