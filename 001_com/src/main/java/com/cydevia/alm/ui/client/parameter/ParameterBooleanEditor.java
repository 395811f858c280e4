/*
 * Edits a true/false parameter with a checkbox that copies its state into a hidden field named by
 * the editor id, laid out as an inline row of fixed width.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.portal.shared.JSUIObject;

import java.util.Map;

public class ParameterBooleanEditor extends AbstractParameterEditor<Boolean> {

    /**
     * Either this wrapper or its inner value may be null, and getValue reports both cases as null.
     */
    private JSUIObject.BooleanWrapper value;
    
    public ParameterBooleanEditor(JSUIObject.BooleanWrapper value) {
        this.value = value;
    }
    
    @Override
    protected Boolean getValue() {
        return value != null ? value.value : null;
    }

    @Override
    protected Map<String, String> getAllowedValues() {
        return null;
    }

    @Override
    public Widget getEditor() {
        // The hidden field carries the parameter under id. With no value it starts as an empty
        // string, not "false", and holds "true" or "false" only after the first click.
        final Hidden booleanHidden = new Hidden(id, getValue() != null ? getValue() + "" : "");
        
        final CheckBox checkBox = new CheckBox();        
        // A missing value shows as unchecked.
        checkBox.setValue(getValue() == null ? false : getValue());
        checkBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                // Keeps the hidden field in step with the box, since the checkbox itself is given
                // no name here.
                booleanHidden.setValue(event.getValue() + "");                
            }
        });
        
        // The 20px box with hidden overflow gives the checkbox a fixed footprint.
        SimplePanel checkBoxContainer = new SimplePanel();
        checkBoxContainer.getElement().getStyle().setWidth(20, Style.Unit.PX);
        checkBoxContainer.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
        checkBoxContainer.add(checkBox);
        
        HorizontalPanel result = new HorizontalPanel();
        result.setSpacing(0);
        result.add(checkBoxContainer);
        result.add(booleanHidden);
        result.setCellVerticalAlignment(checkBox, HasVerticalAlignment.ALIGN_MIDDLE);
        result.setCellVerticalAlignment(booleanHidden, HasVerticalAlignment.ALIGN_MIDDLE);
        // Inline-block with middle alignment lets the editor sit within a line of text.
        result.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        result.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
        
        return result;
    }

}
