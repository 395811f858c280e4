/*
 * Holds an ArrayList of strings as a customization value; get() returns the stored list itself,
 * which is null after the no-argument constructor.
 */
package com.cydevia.alm.ui.shared.customization;

import java.util.ArrayList;

public class CustomizationValueListOfString implements IUICustomizationValue {

    public ArrayList<String> value;

    public CustomizationValueListOfString() {
    }

    public CustomizationValueListOfString(ArrayList<String> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
