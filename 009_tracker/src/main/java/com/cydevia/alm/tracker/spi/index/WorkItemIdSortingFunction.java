/*
 * Builds a work item id sort key so numeric suffixes order by value, not text. The id is split at
 * its last '-'. The suffix is left-padded from a zero table built once, and the prefix is joined
 * back without the hyphen.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class WorkItemIdSortingFunction implements IIndexingFunction {

    private static int MAXIMUM_ID = 1000000;
    private static final String[] ZEROS;

    static {
        // ZEROS[i] holds digits - 1 - i zeros, so padding a suffix of length n with ZEROS[n] gives
        // digits - 1 characters.
        int digits = (int) Math.ceil(Math.log(MAXIMUM_ID) / Math.log(10)) + 1;
        String[] zeros = new String[digits];
        StringBuffer sb = new StringBuffer();
        for (int i = zeros.length - 1; i >= 0; i--) {
            zeros[i] = sb.toString();
            sb.append('0');
        }
        ZEROS = zeros;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = object.getValue(feature);
        if (value == null) {
            return new String[0];
        }
        String id = value.toString();
        // With no '-', this is -1, the prefix stays empty and the whole id becomes the suffix;
        // e.g. with seven ZEROS entries "ABC-42" becomes "ABC000042".
        int prefixLength = id.lastIndexOf('-');
        String prefix = ""; //$NON-NLS-1$
        if (prefixLength != -1) {
            prefix = id.substring(0, prefixLength);
        }
        String suffix = id.substring(prefixLength + 1);
        // The length check keeps ZEROS[suffix.length()] within the array.
        if (ObjectHelper.isLong(suffix) && suffix.length() < ZEROS.length) {
            return new String[] { prefix + ZEROS[suffix.length()] + suffix };
        }
        // ids without a short numeric suffix are indexed unchanged
        return new String[] { id };
    }

}
