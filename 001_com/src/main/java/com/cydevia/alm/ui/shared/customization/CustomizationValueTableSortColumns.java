/*
 * Holds a list of JSTableSortColumn objects as a customization value; get() returns the stored
 * ArrayList itself, which is null when built with the no-argument constructor.
 */
package com.cydevia.alm.ui.shared.customization;

import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;

public class CustomizationValueTableSortColumns implements IUICustomizationValue {

    public ArrayList<JSTableSortColumn> value;

    public CustomizationValueTableSortColumns() {
    }

    public CustomizationValueTableSortColumns(ArrayList<JSTableSortColumn> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
