/*
 * Indexes a duration field as a sortable string of its length in milliseconds, converted by the
 * injected string convertor. The static conversion is also used by CustomFeatureSortingFunction
 * for durations inside custom fields.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class DurationIndexFunction implements IIndexingFunction {

    private IIndexStringConvertor stringConvertor;

    public void setStringConvertor(IIndexStringConvertor stringConvertor) {
        this.stringConvertor = stringConvertor;
    }

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

        final String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        final Object value = object.getValue(feature);
        // Values that are missing or are not a DurationTime produce no index term.
        if (value instanceof DurationTime) {
            return new String[]{convertToSortString((DurationTime) value, this.stringConvertor)};
        } else {
            return new String[0];
        }
    }

    public static String convertToSortString(DurationTime duration, IIndexStringConvertor convertor) {
        // A null duration gives an empty string instead of calling the convertor.
        if (duration != null) {
            final long time = duration.getMillis();
            return convertor.convertToSortString(time);
        } else {
            return "";
        }
    }
}
