// Stand-in for the host's object id value.
package com.cydevia.subterra.base.data.identification;

import java.io.Serializable;
import java.util.Objects;

public final class ObjectId implements IObjectId, Serializable {

    private static final long serialVersionUID = 1L;

    private final IContextId contextId;
    private final ILocalId localId;

    private ObjectId(IContextId contextId, ILocalId localId) {
        this.contextId = contextId;
        this.localId = localId;
    }

    public static IObjectId getCrossContextObjectId(IContextId contextId, ILocalId localId) {
        return new ObjectId(contextId, localId);
    }

    @Override
    public IContextId getContextId() {
        return contextId;
    }

    @Override
    public ILocalId getLocalId() {
        return localId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && contextId.equals(((ObjectId) o).contextId) && localId.equals(((ObjectId) o).localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextId, localId);
    }

    @Override
    public String toString() {
        return contextId.toNormalizedString() + "$" + localId;
    }

    @Override
    public String toNormalizedString() {
        return toString();
    }

    /** Reads the form of toNormalizedString ("context$prototype$name"); other text throws IllegalArgumentException. */
    public static IObjectId getObjectIdFromString(String normalized) {
        int first = normalized.indexOf('$');
        int second = first < 0 ? -1 : normalized.indexOf('$', first + 1);
        if (first <= 0 || second < 0 || second == first + 1 || second == normalized.length() - 1) {
            throw new IllegalArgumentException("Not an object id: " + normalized);
        }
        return new ObjectId(ContextId.getContextIdFromString(normalized.substring(0, first)),
                LocalId.getLocalId(normalized.substring(first + 1, second), normalized.substring(second + 1)));
    }

    @Override
    public IObjectId setLocalId(ILocalId newLocalId) {
        return new ObjectId(contextId, newLocalId);
    }

    @Override
    public IObjectId removeRevision() {
        return new ObjectId(contextId, localId.removeRevision());
    }
}
