/*
 * Indexes exactly one boolean term telling whether any link of the object is suspect. The links
 * come from the configured feature, or from the field name when none is configured, and each
 * element is cast to a map.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SuspectLinkIndexFunction implements IIndexingFunction {

    /**
     * Reports "true" if any link of the data object is marked as suspect.
     * Links without a 'suspect' map entry are treated as not suspect.
     */
    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = object.getValue(feature);
        boolean suspect = false;
        // A null or non-collection value and an empty collection all give "false"; the loop stops
        // at the first suspect link.
        if (value instanceof Collection) {
            Collection<?> links = (Collection<?>) value;
            for (Iterator<?> iter = links.iterator(); iter.hasNext();) {
                Map<?, ?> data = (Map<?, ?>) iter.next();
                Boolean suspectObj = (Boolean) data.get("suspect");
                if (suspectObj != null && suspectObj) {
                    suspect = true;
                    break;
                }
            }
        }
        return new String[] { suspect ? "true" : "false" };
    }

}
