/*
 * Converts round-trip field values, passing RichText values from Word through unchanged so their
 * images and comments survive; all other values use base conversion.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.internal.roundtrip.WorkItemValueConverter;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.ooxml.RichText;

public class WordWorkItemValueConverter extends WorkItemValueConverter {

    @Override
    protected Object convertText(Object value, String fieldId, IWorkItem workItem) {
        if (value instanceof RichText)
            return value;

        return super.convertText(value, fieldId, workItem);
    }

}
