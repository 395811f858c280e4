// Stand-in for the host's scope of a location cache; the stand-in caches nothing, so the scope only opens and closes.
package com.cydevia.subterra.base.internal.location;

public final class LocationCacheContext implements AutoCloseable {

    public LocationCacheContext(Object owner, boolean readOnly) {
    }

    @Override
    public void close() {
    }

    /** The scope with no owner. */
    public LocationCacheContext(boolean readOnly) {
        this(null, readOnly);
    }
}
