/*
 * String-typed UI data wrapper; it only decides how a string is packed into a customization value
 * before AbstractSharedUiData stores it through SharedUiProperties.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringSharedUiData extends AbstractSharedUiData<String> {

    public StringSharedUiData(@NotNull String key, @NotNull SharedUiProperties sharedUiProperties) {
        super(key, sharedUiProperties);
    }

    @Override
    @NotNull
    protected IUICustomizationValue wrapValue(@Nullable String value) {
        return new CustomizationValueString(value);
    }

}
