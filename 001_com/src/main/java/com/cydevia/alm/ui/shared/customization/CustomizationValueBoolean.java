/*
 * Wraps a primitive boolean as a customization value; get() boxes it into a Boolean, false by
 * default.
 */
package com.cydevia.alm.ui.shared.customization;

public class CustomizationValueBoolean implements IUICustomizationValue {

    public boolean value;

    public CustomizationValueBoolean() {
    }

    public CustomizationValueBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
