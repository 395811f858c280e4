/*
 * Holds a list of JSTableColumn objects as a customization value; get() returns the stored
 * ArrayList itself, null when built with the no-argument constructor.
 */
package com.cydevia.alm.ui.shared.customization;

import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.ArrayList;

public class CustomizationValueTableColumns implements IUICustomizationValue {

    public ArrayList<JSTableColumn> value;

    public CustomizationValueTableColumns() {
    }

    public CustomizationValueTableColumns(ArrayList<JSTableColumn> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
