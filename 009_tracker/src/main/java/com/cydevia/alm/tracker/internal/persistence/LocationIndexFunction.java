/*
 * Indexes an object's location together with every ancestor, so a search on any enclosing location
 * matches it. The interface method reads "location" and uses serialized forms; the static overload
 * also lets callers ask for location paths instead.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationIndexFunction implements IIndexingFunction {

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        return getIndexingData((ILocation) object.getValue("location"), false);
    }

    /**
     * Walks getParentLocation until it returns null, adding the location itself first and the root
     * last; a null location yields the shared empty array. The path flag selects getLocationPath
     * instead of serialize.
     */
    @NotNull
    public static String[] getIndexingData(@Nullable ILocation location, boolean path) {
        if (location == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }
        final List<String> all = new ArrayList<String>();
        while (location != null) {
            if (path) {
                all.add(location.getLocationPath());
            } else {
                all.add(location.serialize());
            }
            location = location.getParentLocation();
        }

        final String[] result = new String[all.size()];
        all.toArray(result);
        return result;
    }

}
