/*
 * Indexes whether a field holds any entries: a non-empty collection value yields the single term
 * "true".
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.Collection;

import org.apache.axis.utils.StringUtils;
import org.jetbrains.annotations.NotNull;

public class HasAttachmentIndexFunction implements IIndexingFunction {

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        Object value = object.getValue(fieldName);
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
            return new String[] { Boolean.TRUE.toString() };
        }
        // Null, non-collection and empty values all end here, so no term is indexed rather than
        // "false".
        return StringUtils.EMPTY_STRING_ARRAY;
    }

}
