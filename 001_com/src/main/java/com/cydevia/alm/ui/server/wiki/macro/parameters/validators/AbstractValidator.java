/*
 * Provides the shared base for macro parameter validators. It keeps the macro context and the
 * plain parameter being checked, and gives subclasses helpers to build display text, fetch
 * localized strings and wrap a single message into an error result. Subclasses override validate
 * and call these helpers. The default validate accepts every value and isStopOnError reports
 * false, so a subclass that overrides nothing never rejects input.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationErrorImpl;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationResultsImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractValidator<V> implements MacroParameterValidator<V> {

    @NotNull
    protected final MacroContext context;
    @NotNull
    protected final PlainMacroParameter parameter;

    public AbstractValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        this.context = context;
        this.parameter = parameter;
    }

    /**
     * Falls back to the localized default-parameter label when the name is the empty string, so
     * messages do not show an empty name.
     */
    @NotNull
    protected final String getParameterDisplayName() {
        final String parameterName = this.parameter.getName();
        return parameterName.isEmpty() ? localization().getString("macro.validation.defaultParameter") : parameterName;
    }

    /**
     * Returns the literal text "null" for a missing value so it can still be used as a message
     * argument.
     */
    @NotNull
    protected final String getParameterDisplayValue() {
        final String parameterValue = this.parameter.getValue();
        return parameterValue != null ? parameterValue : "null";
    }
    
    @NotNull
    protected final SharedLocalization localization() {
        return context.getUiContext().localization();
    }

    /**
     * Wraps exactly one error with the given message; every caller in these validators passes
     * already localized text.
     */
    @NotNull
    protected MacroValidationResults error(@NotNull final String message) {
        return new MacroValidationResultsImpl(new MacroValidationErrorImpl(message));
    }

    @Override
    @NotNull
    public MacroValidationResults validate(@Nullable final V parameterValue) {
        return MacroValidationResults.OK;
    }

    @Override
    public boolean isStopOnError() {
        return false;
    }

}
