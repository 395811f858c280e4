/*
 * Holds a HashMap from string to UserCredentials as a customization value; unlike the public
 * fields of the sibling value classes, this map is private, so get() is the only way to read it.
 */
package com.cydevia.alm.ui.shared.customization;

import com.cydevia.alm.ui.shared.UserCredentials;

import java.util.HashMap;

public class CustomizationValueMapStringUserCredentials implements IUICustomizationValue {

    private HashMap<String, UserCredentials> value;

    public CustomizationValueMapStringUserCredentials() {
    }

    public CustomizationValueMapStringUserCredentials(HashMap<String, UserCredentials> value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
