/*
 * Supplies option ids and id-to-label pairs for a multi-select of enum options, on top of the
 * string multi-editor.
 */
package com.cydevia.alm.ui.client.parameter;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterEnumMultiEditor extends ParameterStringMultiEditor {

    private JSUIObject.ArrayListWrapper value;
    private JSUIObject.ArrayListWrapper allowedValues;
    
    public ParameterEnumMultiEditor(JSUIObject.ArrayListWrapper value, JSUIObject.ArrayListWrapper allowedValues) {
        this.value = value;
        this.allowedValues = allowedValues;
    }
    
    @Override
    protected List<String> getValue() {
        // Null when the wrapper or its list is missing, which keeps "no value" apart from an empty
        // selection; an empty list gives an empty list.
        if (value != null && value.value != null) {
            List<String> result = new ArrayList<String>();
            for (Object element: value.value) {
                JSEnumOption jsObject = (JSEnumOption) element;
                result.add(jsObject.getId());
            }
            return result;
        } else {
            return null;
        }
    }
    
    @Override
    protected Map<String, String> getAllowedValues() {
        // No not-selected entry is added here, unlike the single enum editor, and missing options
        // give an empty map.
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        if (allowedValues != null && allowedValues.value != null) {
            for (Object element: allowedValues.value) {
                JSEnumOption value  = (JSEnumOption) element;
                // A repeated id keeps its first position in the LinkedHashMap but takes the later
                // label.
                result.put(value.getId(), value.getLabel());
            }
        } else {
            return result;
        }
        
        return result;
    }
}
