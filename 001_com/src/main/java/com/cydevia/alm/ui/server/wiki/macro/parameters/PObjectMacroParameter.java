/*
 * Base for macro parameters whose value is a persisted object, adding a read-permission check on
 * top of MacroParameter's validation.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectMacroParameter<V extends IPObject> extends MacroParameter<V> {

    public PObjectMacroParameter(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, @NotNull MacroParameterValueConverter<V> converter,
            @NotNull MacroParameterValidator<V>... validators) {
        super(parameter, context, converter, validators);
    }

    /**
     * Runs validate() first and checks read access only when it passes; an invalid parameter
     * returns true here, so a validation failure has to be caught by calling validate()
     * separately.
     */
    public boolean hasPermissions() {
        return validate().isOK() ? canRead(getValue()) : true;
    }

    /**
     * A null value counts as readable; otherwise the context's object resolver decides.
     */
    protected boolean canRead(@Nullable IPObject value) {
        if (value != null) {
            if (!context.getObjectResolver().canRead(value)) {
                return false;
            }
        }
        return true;
    }

}
