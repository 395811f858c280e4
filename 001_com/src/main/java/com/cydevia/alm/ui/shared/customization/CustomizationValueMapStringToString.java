/*
 * Holds an insertion-ordered LinkedHashMap from string to string as a customization value; get()
 * hands back the stored map itself, null if built without arguments.
 */
package com.cydevia.alm.ui.shared.customization;

import java.util.LinkedHashMap;

public class CustomizationValueMapStringToString implements IUICustomizationValue {

    public LinkedHashMap<String, String> value;

    public CustomizationValueMapStringToString() {
    }

    public CustomizationValueMapStringToString(LinkedHashMap<String, String> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
