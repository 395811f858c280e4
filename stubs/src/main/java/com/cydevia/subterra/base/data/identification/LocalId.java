// Stand-in for the host's local id value.
package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;
import java.util.Objects;

public final class LocalId implements ILocalId, Serializable {

    private static final long serialVersionUID = 1L;

    private final String prototype;
    private final String objectName;
    private final ILocalId container;
    private final String revision;

    private LocalId(String prototype, String objectName) {
        this(prototype, objectName, null, null);
    }

    private LocalId(String prototype, String objectName, ILocalId container, String revision) {
        this.prototype = prototype;
        this.objectName = objectName;
        this.container = container;
        this.revision = revision;
    }

    /** The id of an object kept within a container object (e.g. a page within a space). */
    public static ILocalId getLocalIdWithContainer(String prototype, ILocalId container, String objectName) {
        return new LocalId(prototype, objectName, container, null);
    }

    /** The id of the object in a revision (null: the current one). */
    public static ILocalId getLocalIdWithRevision(String prototype, String objectName, String revision) {
        return new LocalId(prototype, objectName, null, revision);
    }

    @Override
    public ILocalId getContainerId() {
        return container;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public ILocalId setRevision(String newRevision) {
        return new LocalId(prototype, objectName, container, newRevision);
    }

    @Override
    public ILocalId removeRevision() {
        return setRevision(null);
    }

    /** Ids made here are final ones, never temporary ids of objects not yet saved. */
    @Override
    public boolean isTemporary() {
        return false;
    }

    public static ILocalId getLocalId(String prototype, String objectName) {
        return new LocalId(prototype, objectName);
    }

    @Override
    public String getPrototypeName() {
        return prototype;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalId && prototype.equals(((LocalId) o).prototype) && Objects.equals(objectName, ((LocalId) o).objectName)
                && Objects.equals(container, ((LocalId) o).container) && Objects.equals(revision, ((LocalId) o).revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prototype, objectName);
    }

    @Override
    public String toString() {
        return prototype + "$" + objectName;
    }
}
