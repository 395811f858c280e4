/*
 * Edits a date parameter with a date box whose form name is the editor id and whose width comes
 * from the shared width rule.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.CydeviaDateBox;
import com.cydevia.portal.shared.JSUIObject;

import java.util.Date;
import java.util.Map;

public class ParameterDateEditor extends AbstractParameterEditor<Date> {

    private JSUIObject.DateWrapper value;

    public ParameterDateEditor(JSUIObject.DateWrapper value) {
        this.value = value;
    }

    @Override
    protected Date getValue() {
        return value != null ? value.value : null;
    }

    @Override
    protected Map<String, String> getAllowedValues() {
        return null;
    }

    @Override
    public Widget getEditor() {
        CydeviaDateBox dateBox = new CydeviaDateBox();
        dateBox.setWidth(getWidth());
        dateBox.setName(id);
        // With no stored date, the box is left in its initial state instead of being given null.
        if (getValue() != null) {
            dateBox.setValue(getValue());
        }
        // Shown inline so it sits in the surrounding text flow.
        dateBox.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        return dateBox;
    }

}
