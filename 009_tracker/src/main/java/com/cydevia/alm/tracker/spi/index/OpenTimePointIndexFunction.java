/*
 * Indexes whether an object is open, always as exactly one term taken from its "closed" value.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class OpenTimePointIndexFunction implements IIndexingFunction {

    // Indexes "true" unless the object is marked as closed

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The fieldName is ignored here; a null closed value counts as open and yields "true", and
        // only Boolean.TRUE yields "false".
        Boolean value = (Boolean) object.getValue("closed");
        if (value != null && value) {
            return new String[] { "false" };
        } else {
            return new String[] { "true" };
        }
    }

}
