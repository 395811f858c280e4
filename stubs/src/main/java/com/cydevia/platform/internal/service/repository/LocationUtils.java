// Stand-in for the host repository's helpers for locations: the text of a location for messages.
package com.cydevia.platform.internal.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public final class LocationUtils {

    private LocationUtils() {
    }

    /** The location as text for messages ("null" for none). */
    public static String getLocationString(ILocation location) {
        return String.valueOf(location);
    }
}
