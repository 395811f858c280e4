/*
 * Holds a LinkedHashMap whose values are ArrayLists of strings as a customization value; get()
 * returns that map itself, keeping the keys in insertion order.
 */
package com.cydevia.alm.ui.shared.customization;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CustomizationValueMapStringToStringMap implements IUICustomizationValue {

    public LinkedHashMap<String, ArrayList<String>> value;

    public CustomizationValueMapStringToStringMap() {
    }

    public CustomizationValueMapStringToStringMap(LinkedHashMap<String, ArrayList<String>> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
