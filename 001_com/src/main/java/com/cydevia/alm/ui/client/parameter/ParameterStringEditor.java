/*
 * Builds either a free text box or a drop-down for a string parameter, and the enum and object
 * editors reuse the drop-down by overriding getValue and getAllowedValues. getEditor picks the
 * form from single. createListEditor turns the allowed-value map into items and selects the one
 * whose key equals getValue, while addNoValue supplies the empty not-selected entry. Both forms
 * are wrapped in a panel sized by getWidth.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.CydeviaListBox;
import com.cydevia.alm.ui.client.widgets.CydeviaTextBox;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterStringEditor extends AbstractParameterEditor<String> {

    private JSUIObject.StringWrapper value;
    private JSUIObject.ArrayListStringWrapper allowedValues;
    /**
     * True builds a text box and false a drop-down; it is package-private so subclasses in this
     * package can switch it in their constructors.
     */
    boolean single = true;
    protected boolean allowNoValue;
    
    /**
     * Used by subclasses that hold their own value and list; single stays true until they change
     * it.
     */
    public ParameterStringEditor(boolean allowNoValue) {
        this.allowNoValue = allowNoValue;
    }
    
    
    /**
     * Having an allowed list switches this editor to the drop-down.
     */
    public ParameterStringEditor(JSUIObject.StringWrapper value, JSUIObject.ArrayListStringWrapper allowedValues, boolean allowNoValue) {
        this.value = value;
        this.allowedValues = allowedValues;
        this.allowNoValue = allowNoValue;
        single = false;

    }
    
    /**
     * Free text only: allowNoValue stays false and single stays true.
     */
    public ParameterStringEditor(JSUIObject.StringWrapper value) {
        this.value = value;
    }
    
    @Override
    public Widget getEditor() {
        if (single) {
            return createStringEditor();
        } else {
            return createListEditor();
        }
    }

    @Override
    protected String getValue() {
        return value != null ? value.value : null;
    }

    @Override
    protected Map<String, String> getAllowedValues() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        addNoValue(result);

        if (allowedValues != null && allowedValues.value != null) {
            for (Object element : allowedValues.value) {
                String value = (String) element;
                result.put(value, value);
            }
        } else {
            return result;
        }

        return result;
    }


    protected void addNoValue(Map<String, String> result) {
        // The empty-key entry is added when no value is allowed, or when the current value is null
        // or blank. Example: allowNoValue false with value "  " trims to length 0, so the entry is
        // still added, first in the map.
        if (allowNoValue || getValue() == null || getValue().trim().length() == 0) {
            result.put("", Localization.getString("definition.notSelected"));
        }
    }
    
    
    /**
     * The text box fills its panel cell and the panel takes the configured width; the 1px spacer
     * from the base class follows it.
     */
    public Widget createStringEditor() {
        String stringValue = getValue();
        TextBox editor = new CydeviaTextBox();
        if (stringValue != null) {
            editor.setValue(stringValue);
        }
        
        editor.setWidth("100%");
        editor.setName(id);
        
        HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(0);
        panel.add(editor);
        panel.add(createFakeElement());
        panel.setWidth(getWidth());
        panel.setCellWidth(editor, "100%");
        panel.setCellVerticalAlignment(editor, HasVerticalAlignment.ALIGN_MIDDLE);
        panel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        panel.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
        
        return panel;
    }
    
    public Widget createListEditor() {
        ListBox combo = new CydeviaListBox();
        // index counts the items as they are added, and selectIndex remembers the item whose key
        // equals the current value.
        int index = -1;
        int selectIndex = -1;

        Map<String, String> allowedValuesMap = getAllowedValues();
        if (allowedValuesMap != null) {

            for (String allowedValue : allowedValuesMap.keySet()) {
                ++index;
                String allowedName = allowedValuesMap.get(allowedValue);
                combo.addItem(allowedName, allowedValue);
                // Example: the map {"": not selected, a, b} with value b gives indexes 0, 1, 2 and
                // selectIndex 2.
                if (getValue() != null && getValue().equals(allowedValue)) {
                    selectIndex = index;
                }
            }
        }

        combo.setWidth("100%");
        combo.setName(id);

        // When nothing matched, no index is set and the list box keeps its default selection.
        if (selectIndex != -1) {
            combo.setSelectedIndex(selectIndex);
        }
        
        HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(0);
        panel.add(combo);
        panel.add(createFakeElement());
        panel.setWidth(getWidth());
        panel.setCellWidth(combo, "100%");
        panel.setCellVerticalAlignment(combo, HasVerticalAlignment.ALIGN_MIDDLE);
        panel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        panel.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
        
        return panel;
    }
    
}
