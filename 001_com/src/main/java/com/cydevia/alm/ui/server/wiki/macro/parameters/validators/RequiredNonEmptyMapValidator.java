/*
 * Tightens the required-parameter check for map values. Through the isSpecified hook, an empty map
 * counts as missing just like null, so it yields the same required-value error.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequiredNonEmptyMapValidator<V extends Map> extends RequiredParameterValidator<V> {

    public RequiredNonEmptyMapValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        super(context, parameter);
    }

    @Override
    protected boolean isSpecified(@Nullable final V parameterValue) {
        if (parameterValue == null || parameterValue.isEmpty()) {
            return false;
        }

        return true;
    }

}
