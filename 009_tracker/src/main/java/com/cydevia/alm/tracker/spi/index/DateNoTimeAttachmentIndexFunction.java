/*
 * Indexes date values of an attachment field as day-precision strings, dropping the time of day.
 * Values are read through the object accessor for either a custom or a built-in feature. Anything
 * other than Date or DateOnly is skipped.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DateNoTimeAttachmentIndexFunction implements IIndexingFunction {
    private IObjectAccessor accessor;

    public DateNoTimeAttachmentIndexFunction(IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * Eight digits, year first, so string order matches date order; one wrapped formatter is
     * shared by all instances.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

        // The feature name from the attributes wins, and the index field name is the fallback.
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Collection values = DataObjectIndexUtils.getFeatureValueAsObject(object, feature, attribs.isCustomFeature(), accessor);
        List<String> result = new ArrayList<>();
        for (Object currentValue : values ) {
            Date date = null;
            if (currentValue instanceof Date) {
                date = (Date) currentValue;
            } else if (currentValue instanceof DateOnly) {
                date = ((DateOnly) currentValue).getDate();
            }
            if (date != null) {
                result.add(DATE_FORMAT.format(date));
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
