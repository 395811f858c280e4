/*
 * Flags a persistent-object parameter whose value reports itself unresolvable. The error is
 * localized and carries, in order, the object type name, the parameter's display value and its
 * display name. Null values and resolvable objects return OK, so a missing value is left to other
 * validators.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResolvablePObjectValidator<V extends IPObject> extends AbstractValidator<V> {

    public ResolvablePObjectValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        super(context, parameter);
    }

    @NotNull
    @Override
    public MacroValidationResults validate(@Nullable final V parameterValue) {
        if (parameterValue != null && parameterValue.isUnresolvable()) {
            String message = localization().getString("macro.validation.resolvableValueValidator",
                                                         new String[]{JSSharedUtil.getObjectName(getPrototypeName(parameterValue)),
                                                                 getParameterDisplayValue(),
                                                                 getParameterDisplayName()});
            return error(message);
        }

        return MacroValidationResults.OK;
    }

    /**
     * Labels the object type with its prototype name, or with the fixed text "Object" when there
     * is no prototype. The caller passes this through JSSharedUtil.getObjectName before it goes
     * into the message.
     */
    @NotNull
    private String getPrototypeName(@NotNull final V parameterValue) {
        IPrototype prototype = parameterValue.getPrototype();
        return prototype != null ? prototype.getName() : "Object";
    }
}
