/*
 * Wraps a primitive int as a customization value; get() boxes it to an Integer, zero by default.
 */
package com.cydevia.alm.ui.shared.customization;

public class CustomizationValueInt implements IUICustomizationValue {

    public int value;

    public CustomizationValueInt() {
    }

    public CustomizationValueInt(int value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
