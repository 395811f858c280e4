/*
 * A macro parameter that converts its text into one option of an enumeration, with a default
 * option id to fall back on. EnumConverter receives the options keyed by id and is built before
 * the superclass runs conversion and validation.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.EnumConverter;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumParameter extends MacroParameter<IEnumOption> {
    
    /**
     * @param enumeration may be {@code null}, for example project Id wasn't specified
     */
    EnumParameter(@NotNull final PlainMacroParameter parameter, @NotNull final MacroContext context, @Nullable final IEnumeration enumeration,
            @Nullable final String defaultValueId, @NotNull final MacroParameterValidator<IEnumOption>... validators) {
        // getPossibleValues is static because it runs inside the super(...) call, before the
        // instance exists.
        super(parameter, context, new EnumConverter(context, getPossibleValues(enumeration), defaultValueId), validators);
    }
    
    @NotNull
    private static Map<String, IEnumOption> getPossibleValues(@Nullable final IEnumeration enumeration) {
        final Map<String, IEnumOption> possibleValues = new HashMap<String, IEnumOption>();
        // A null enumeration leaves the map empty, so the converter has no option to match. If two
        // options share an id, the later one wins.
        if (enumeration != null) {
            for (final Object object : enumeration.getAllOptions()) {
                final IEnumOption cur = (IEnumOption) object;
                possibleValues.put(cur.getId(), cur);
            }
            
            return possibleValues;
        } else {
            return possibleValues;
        }
    }
}
