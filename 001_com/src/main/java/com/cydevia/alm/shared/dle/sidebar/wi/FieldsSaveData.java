/*
 * Serializable customization value that wraps a list of VisibleFieldListBoxItem and returns it
 * unchanged from get; it is null after the no-argument constructor.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.io.Serializable;
import java.util.ArrayList;

@Deprecated
public class FieldsSaveData implements Serializable, IUICustomizationValue {

    private ArrayList<VisibleFieldListBoxItem> items;

    public FieldsSaveData() {
    }

    public FieldsSaveData(ArrayList<VisibleFieldListBoxItem> items) {
        this.items = items;
    }

    @Override
    public ArrayList<VisibleFieldListBoxItem> get() {
        return this.items;
    }
}
