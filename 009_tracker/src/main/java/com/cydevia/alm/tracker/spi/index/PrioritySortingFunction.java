/*
 * Produces a priority sort key so index order follows each option's numeric weight rather than its
 * text. A string value is resolved against the work item priority enumeration of the object's
 * context, as in PriorityIndexFunction, and the option's getFloat() result is formatted to a fixed
 * width. Non-string values, including null, give no key.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

public class PrioritySortingFunction implements IIndexingFunction {

    private IDataService dataSvc;

    private static final NumberFormat NUMBER_FORMAT;
    static {
        // decimal format is not thread safe, hence the wrapper
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // Six integer and three fraction digits with a fixed '.' separator give equal-length keys,
        // so text order matches numeric order from 0 up to below 1,000,000; e.g. 2.5 becomes
        // "000002.500" and 10 becomes "000010.000", which sorts after it.
        NumberFormat nf = new DecimalFormat("000000.000", symbols); //$NON-NLS-1$
        NUMBER_FORMAT = new ThreadSafeNumberFormatWrapper(nf);
    }

    public PrioritySortingFunction(IDataService dataSvc) {
        this.dataSvc = dataSvc;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = object.getValue(feature);

        if (value instanceof String) {
            IObjectId objectId = dataSvc.getObjectIdForSubterraURI(object.getId());

            IEnumeration factory = dataSvc.getEnumerationForKey("WorkItem", "priority", objectId.getContextId());

            String strValue = (String) value;
            Object controlValue = null;
            // A declared control key contributes the object's value for that key to the option
            // lookup.
            String controlKey = factory.getControlKey();
            if (controlKey != null) {
                controlValue = object.getValue(controlKey);
            }

            IPriorityOpt option = (IPriorityOpt) factory.wrapOption(strValue, controlValue);

            // we use float value for better sorting!
            return new String[] { NUMBER_FORMAT.format(option.getFloat()) };
        }
        return new String[0];
    }

}
