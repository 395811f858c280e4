/*
 * Offers a drop-down of objects keyed by each object's "id" value and labelled by its label, with
 * the current value listed ahead of the allowed ones.
 */
package com.cydevia.alm.ui.client.parameter;

import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterJSObjectEditor extends ParameterStringEditor {

    private IJSUIObject value;
    private JSUIObject.ArrayListWrapper allowedValues;
    private IJSUIObject currentValue;
    
    public ParameterJSObjectEditor(IJSUIObject value, JSUIObject.ArrayListWrapper allowedValues, boolean allowNoValue, IJSUIObject currentValue) {
        super(allowNoValue);
        // Setting single to false routes getEditor to the list builder, and the base class's own
        // value and list fields stay unset.
        single = false;
        this.value = value;
        this.allowedValues = allowedValues;
        this.currentValue = currentValue;
    }
    
    @Override
    protected String getValue() {
        return value != null ? getObjectId(value) : null;
    }
    
    @Override
    protected Map<String, String> getAllowedValues() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        addNoValue(result);
        
        // The order is the not-selected entry, then currentValue, then the allowed objects. If
        // currentValue also appears in the list, it keeps its early slot and the list's label
        // overwrites its own.
        if (currentValue != null) {
            result.put(getObjectId(currentValue), currentValue.getLabel());
        }
        
        if (allowedValues != null && allowedValues.value != null) {
            for (Object element: allowedValues.value) {
                IJSUIObject value  = (IJSUIObject) element;
                result.put(getObjectId(value), value.getLabel());
            }
        } else {
            return result;
        }
        
        return result;
    }
    
    private String getObjectId(IJSUIObject value) {
        // Assumes the "id" entry is a String; any other type fails the cast.
        return (String) value.getValue("id");
    }
}
