/*
 * Offers a drop-down of enum options, storing option ids as values and showing their labels, with
 * the optional not-selected entry from the string editor.
 */
package com.cydevia.alm.ui.client.parameter;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterEnumEditor extends ParameterStringEditor {

    private JSEnumOption value;
    private JSUIObject.ArrayListWrapper allowedValues;
    
    public ParameterEnumEditor(JSEnumOption value, JSUIObject.ArrayListWrapper allowedValues, boolean allowNoValue) {
        // The one-argument super constructor leaves the string editor's own value and list unset,
        // and the overrides here supply both. Setting single to false makes getEditor build the
        // list.
        super(allowNoValue);
        single = false;
        this.value = value;
        this.allowedValues = allowedValues;
    }
    
    @Override
    protected String getValue() {
        return value != null ? value.getId() : null;
    }
    
    @Override
    protected Map<String, String> getAllowedValues() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        // Example: options a and b, value b and allowNoValue false give {a, b}, so b is selected
        // at index 1. With no value, an empty entry comes first.
        addNoValue(result);
        
        if (allowedValues != null && allowedValues.value != null) {
            for (Object element: allowedValues.value) {
                JSEnumOption value  = (JSEnumOption) element;
                result.put(value.getId(), value.getLabel());
            }
        } else {
            return result;
        }
        
        return result;
    }
}
