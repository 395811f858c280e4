/*
 * Converts a raw parameter to a constant of the given Java enum class by its declared name. The
 * default is used only when the value is absent.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaEnumConverter<E extends Enum<E>> extends AbstractConverter<E> {
    @NotNull
    private final Class<E> enumeration;

    public JavaEnumConverter(
            @NotNull MacroContext context,
            @NotNull Class<E> enumeration,
            @Nullable E defaultValue) {
        super(context, defaultValue);
        this.enumeration = enumeration;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<E> convert(@NotNull PlainMacroParameter value) {
        String name = value.getValue();

        if (name != null) {
            try {
                // valueOf matches the constant name exactly, so "red" does not match RED. A
                // mismatch throws IllegalArgumentException, which is turned into an error listing
                // every constant of the enum as printed by Arrays.toString.
                E obj = Enum.valueOf(enumeration, name);
                return Result.value(obj);
            } catch (IllegalArgumentException e) {
                return Result.error(localization().getString("macro.validation.setValidator", new String[]{name, Arrays.toString(enumeration.getEnumConstants())}));
            }
        }

        return Result.value(defaultValue);
    }
}
