/*
 * Indexes the serialized location two parent steps above the object's "location", giving one
 * value, or an empty array when the location or either ancestor is missing.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ModuleGrandparentIndexFunction implements IIndexingFunction {

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {

        ILocation location = (ILocation) object.getValue("location");
        if (location == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }
        // Each step is checked, so a location with fewer than two ancestors ends with the empty
        // array rather than a call on null.
        location = location.getParentLocation();
        if (location == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }
        location = location.getParentLocation();
        if (location == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }
        return new String[] { location.serialize() };
    }

}
