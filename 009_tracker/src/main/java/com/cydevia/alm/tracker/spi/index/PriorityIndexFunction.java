/*
 * Indexes a priority field by its enumeration option's standard option id instead of the stored
 * string. The string is wrapped into an IPriorityOpt using the work item priority enumeration of
 * the object's context, and the option's "standardOptionId" property becomes the one term; other
 * cases yield no terms.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class PriorityIndexFunction implements IIndexingFunction {

    private IDataService dataSvc;

    public PriorityIndexFunction(IDataService dataSvc) {
        this.dataSvc = dataSvc;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // A configured feature name takes precedence over the field name, so one field can index
        // another feature's value.
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = object.getValue(feature);

        if (value == null) {
            return new String[0];
        }

        if (value instanceof String) {
            // The context id from the object's own id selects the enumeration, so one stored value
            // can map to different options in different contexts.
            IObjectId objectId = dataSvc.getObjectIdForSubterraURI(object.getId());

            IEnumeration factory = dataSvc.getEnumerationForKey("WorkItem", "priority", objectId.getContextId());

            String strValue = (String) value;
            Object controlValue = null;
            // Only when the enumeration declares a control key is the object's value for that key
            // passed to wrapOption; otherwise null is passed.
            String controlKey = factory.getControlKey();
            if (controlKey != null) {
                controlValue = object.getValue(controlKey);
            }

            IPriorityOpt option = (IPriorityOpt) factory.wrapOption(strValue, controlValue);

            String stdOptionId = option.getProperty("standardOptionId");
            if (stdOptionId == null) {
                return new String[0];
            }

            return new String[] { stdOptionId };
        }

        return new String[0];
    }

}
