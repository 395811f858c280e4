/*
 * Stores a Boolean customization value and reads it back as three states: true, false or unset
 * (null).
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.ui.shared.customization.CustomizationValueObjectBoolean;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanSharedUiData extends AbstractSharedUiData<Boolean> {

    public BooleanSharedUiData(@NotNull String key, @NotNull SharedUiProperties sharedUiProperties) {
        super(key, sharedUiProperties);
    }

    public void setTrue() {
        set(Boolean.TRUE);
    }

    public void setFalse() {
        set(Boolean.FALSE);
    }

    public boolean isTrue() {
        if (Boolean.TRUE == get()) {
            return true;
        }
        return false;
    }

    /**
     * If value is not set then accepts as true
     */
    public boolean isTrueWithNull() {
        // Unset counts as true here, so null gives isTrue false but isTrueWithNull true; a stored
        // false gives false.
        if (isTrue() || get() == null) {
            return true;
        }
        return false;
    }

    public boolean isFalse() {
        if (Boolean.FALSE == get()) {
            return true;
        }
        return false;
    }

    /**
     * If value is not set then accepts as false
     */
    public boolean isFalseWithNull() {
        // With null, both isTrueWithNull and isFalseWithNull return true, so the two are not
        // opposites.
        if (isFalse() || get() == null) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    protected IUICustomizationValue wrapValue(@Nullable Boolean value) {
        // set uses this to wrap every value, null included, into the stored customization object.
        return new CustomizationValueObjectBoolean(value);
    }
}
