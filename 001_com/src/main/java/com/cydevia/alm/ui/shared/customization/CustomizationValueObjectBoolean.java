/*
 * Wraps a nullable Boolean, so the value can be true, false or unset; get() returns it unchanged,
 * and it is null by default.
 */
package com.cydevia.alm.ui.shared.customization;

import org.jetbrains.annotations.Nullable;

public class CustomizationValueObjectBoolean implements IUICustomizationValue {

    public Boolean value;

    public CustomizationValueObjectBoolean() {
    }

    public CustomizationValueObjectBoolean(@Nullable Boolean value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
