/*
 * Defines the enumeration editor's columns in the order value, name, control and supplies
 * localized headers for value and name, returning null for the control column or any other id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterColumnModel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterColumnModel extends ParameterColumnModel {

    public CustomEnumParameterColumnModel(@NotNull UiContext context) {
        super(context, Arrays.asList("value", "name", "control"));
    }

    @Override
    @Nullable
    public String getLabel(@NotNull String id) {
        switch (id) {
            case "name": return context.localization().getString("richpages.customEnum.parameter.name");
            case "value": return context.localization().getString("richpages.customEnum.parameter.value");
            default: return null;
        }
    }

}
