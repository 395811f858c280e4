/*
 * Supplies object ids and id-to-label pairs for the string multi-editor, reading each id from the
 * object's "id" value.
 */
package com.cydevia.alm.ui.client.parameter;

import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterJSObjectMultiEditor extends ParameterStringMultiEditor {

    private JSUIObject.ArrayListWrapper value;
    private JSUIObject.ArrayListWrapper allowedValues;
    private IJSUIObject currentValue;
    
    public ParameterJSObjectMultiEditor(JSUIObject.ArrayListWrapper value, JSUIObject.ArrayListWrapper allowedValues, IJSUIObject currentValue) {
        this.value = value;
        this.allowedValues = allowedValues;
        this.currentValue = currentValue;
    }
    
    @Override
    protected List<String> getValue() {
        // Returns null, not an empty list, when there is no selection list at all.
        if (value != null && value.value != null) {
            List<String> result = new ArrayList<String>();
            for (Object element: value.value) {
                IJSUIObject jsObject = (IJSUIObject) element;
                result.add(getObjectId(jsObject));
            }
            return result;
        } else {
            return null;
        }
    }
    
    @Override
    protected Map<String, String> getAllowedValues() {
        // Unlike the single object editor, there is no not-selected entry here. currentValue goes
        // first, so it is offered even if the allowed list lacks it. Example: current p1 and list
        // [p2, p1] give p1, p2, with p1's label taken from the list.
        Map<String, String> result = new LinkedHashMap<String, String>();
        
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
        // The cast assumes the id is stored as a String.
        return (String) value.getValue("id");
    }    

}
