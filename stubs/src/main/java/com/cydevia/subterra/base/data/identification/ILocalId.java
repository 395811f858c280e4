// Stand-in for the host's id of an object within its context (prototype and object name).
package com.cydevia.subterra.base.data.identification;

public interface ILocalId {

    String getPrototypeName();

    String getObjectName();

    /** The id of the containing object, or null. */
    ILocalId getContainerId();

    /** The revision the id is pinned to, or null for the current one. */
    String getRevision();

    /** This id pinned to the revision (null: not pinned). */
    ILocalId setRevision(String revision);

    ILocalId removeRevision();

    /** Whether the id is a temporary one of an object not yet saved. */
    boolean isTemporary();

    /** The id as text without the prototype: the containers' names and the object name joined by "/", "%revision" for a pinned id. */
    default String toPrototypeLessNormalizedString() {
        ILocalId container = getContainerId();
        String prefix = container != null ? container.toPrototypeLessNormalizedString() + "/" : "";
        return prefix + getObjectName() + (getRevision() != null ? "%" + getRevision() : "");
    }
}
