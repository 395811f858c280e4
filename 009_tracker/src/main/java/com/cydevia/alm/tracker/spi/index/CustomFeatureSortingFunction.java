/*
 * Builds sort keys for a custom field of a data object. It resolves the object's context and
 * prototype and reads the prototype's control field value to pick the matching custom field
 * definition. List types are unwrapped to their item type. Enum options become keys through
 * OptionSortingFunction, and primitive and code values through the string convertor, with
 * durations going through DurationIndexFunction. Several keys are sorted and joined into one
 * space-separated string. getIndexingData uses what all four setters supply.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.index.OptionSortingFunction;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class CustomFeatureSortingFunction implements IIndexingFunction {

    private IDataService dataService;
    private IObjectResolver resolver;
    private ICustomFieldsProvider customFieldsProvider;
    private IIndexStringConvertor stringConvertor;

    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    public void setObjectResolver(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Only the custom fields provider is kept from the engine.
     */
    public void setPersistenceEngine(IPersistenceEngine engine) {
        this.customFieldsProvider = engine.getCustomFieldsProvider();
    }

    public void setStringConvertor(IIndexStringConvertor stringConvertor) {
        this.stringConvertor = stringConvertor;
    }

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName();
        final Object value = object.getCustomValue(feature);
        if (value == null) {
            return new String[0];
        }
        final Collection values;
        // A single value is wrapped so the loops below treat single and multi-valued fields alike.
        if (value instanceof Collection) {
            values = (Collection) value;
        } else {
            values = Collections.singleton(value);
        }

        final IObjectId objectId = this.resolver.getObjectIdForSubterraURI(object.getId());
        final IContextId contextId = objectId.getContextId();
        final String protoName = objectId.getLocalId().getPrototypeName();
        final String controlKey = customFieldsProvider.getControlField(protoName);
        // Prototypes without a control field pass null, so the definition is looked up without a
        // control value.
        final Object controlValue = controlKey != null ? object.getValue(controlKey) : null;
        final ICustomField customField = customFieldsProvider.getCustomField(feature, protoName, contextId, controlValue);

        // The definition is chosen per object, so one field name can resolve to different types
        // for different control values.
        IType type = customField.getType();
        if (type instanceof IListType) {
            type = ((IListType) type).getItemType();
        }

        final Collection data = new ArrayList();

        if (type instanceof IEnumType) {
            final IEnumeration enumeration = dataService.getEnumerationForEnumId((IEnumType) type, contextId);
            // Each value is cast to String and used as an option id.
            for (final Iterator iter = values.iterator(); iter.hasNext();) {
                final String optionId = (String) iter.next();
                data.add(OptionSortingFunction.getSimpleIndexingData(optionId, enumeration, object));
            }
        }

        // Types that are neither enum, primitive nor code add nothing, which gives an empty array.
        if (type instanceof IPrimitiveType || type instanceof ICodeType) {
            for (final Iterator iter = values.iterator(); iter.hasNext();) {
                final Object simpleValue = iter.next();
                if (simpleValue instanceof DurationTime) {
                    data.add(DurationIndexFunction.convertToSortString((DurationTime) simpleValue, stringConvertor));
                } else {
                    data.add(stringConvertor.convertToSortString(simpleValue));
                }
            }
        }

        String[] result = (String[]) data.toArray(new String[data.size()]);

        // Example: keys "m" and "c" sort to "c", "m" and become the single key "c m"; a lone key
        // is returned unchanged.
        if (result.length > 1) {
            Arrays.sort(result);
            result = new String[]{concatenate(result, " ")};
        }

        return result;
    }

    /**
     * Puts the separator only between elements; a null separator joins them with nothing in
     * between.
     */
    private static String concatenate(String[] strings, String separator) {
        if (separator == null) {
            separator = "";
        }
        StringBuffer buff = new StringBuffer();
        for (String string : strings) {
            if (buff.length() > 0) {
                buff.append(separator);
            }
            buff.append(string);
        }
        return buff.toString();
    }
}
