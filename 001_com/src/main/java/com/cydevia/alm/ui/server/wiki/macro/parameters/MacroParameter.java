/*
 * Base for typed macro parameters. The constructor converts the raw parameter text with the given
 * converter and validates the result at once, so a parameter is fully evaluated when built. Later
 * calls only read the stored value and results. getValue refuses to return a value while any error
 * is recorded, whereas getName and getStringValue always return the raw parameter text.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationError;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationResultsImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacroParameter<V> implements MacroValidator {
    @NotNull
    private final PlainMacroParameter parameter;
    
    @NotNull
    protected final MacroContext context;
    
    @Nullable
    private final V value;
    
    private final MacroValidationResults validationResults;
    
    public MacroParameter(@NotNull final PlainMacroParameter parameter, @NotNull final MacroContext context,
            @NotNull final MacroParameterValueConverter<V> converter, @NotNull final MacroParameterValidator<V>... validators) {
        this.parameter = parameter;
        this.context = context;
        final MacroParameterValueConverter.Result<V> conversionResult = converter.convert(parameter);
        value = conversionResult.value;
        // Validation must run after value is assigned, because the private validate reads that
        // field.
        validationResults = validate(conversionResult.validationResults, validators);
    }
    
    @Nullable
    public final V getValue() throws IllegalStateException {
        // Any recorded error makes this throw, so callers never receive a partly valid value.
        if (validationResults.isOK()) {
            return value;
        } else {
            throw new IllegalStateException(new StringBuilder().append("Validation errors: ").append(validationResults).toString());
        }
    }
    
    @NotNull
    public final V getRequiredValue() throws IllegalStateException {
        // Throws the same IllegalStateException as getValue when validation failed.
        return ObjectUtils.notNull(getValue());
    }
    
    @Override
     @NotNull
    public final MacroValidationResults validate() {
        return validationResults;
    }
    
    @NotNull
    protected PlainMacroParameter getParameter() {
        return parameter;
    }
    
    @NotNull
    protected MacroContext getContext() {
        return context;
    }
    
    @NotNull
    private MacroValidationResults validate(@NotNull final MacroValidationResults results, @NotNull final MacroParameterValidator<V>... validators) {
        // A failed conversion is returned as is and the validators are skipped, so they never see
        // a value that did not convert.
        if (!results.isOK()) {
            return results;
        }
        List<MacroValidationError> errors = new ArrayList<MacroValidationError>();
        // Validators run in the given order and their errors accumulate. A failing validator whose
        // isStopOnError is true ends the loop: if the first of two validators fails and stops, the
        // second is never called and only the first one's errors are returned.
        outer: for (MacroParameterValidator<V> validator : validators) {
            MacroValidationResults validationResults = validator.validate(value);
            errors.addAll(validationResults.getErrors());
            if (!validationResults.isOK() && validator.isStopOnError()) {
                break outer;
            }
        }
        return new MacroValidationResultsImpl(errors);
    }
    
    @NotNull
    public String getName() {
        return getParameter().getName();
    }
    
    /**
     * @return the parameter's value, may be {@code null}
     */
    @Nullable
    public String getStringValue() {
        // Unlike getValue, this works even when validation failed.
        return getParameter().getValue();
    }
}
