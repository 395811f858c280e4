/*
 * Wraps a single string as a customization value; get() returns it as is, null after the
 * no-argument constructor.
 */
package com.cydevia.alm.ui.shared.customization;

public class CustomizationValueString implements IUICustomizationValue {

    public String value;

    public CustomizationValueString() {
    }

    public CustomizationValueString(String value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
