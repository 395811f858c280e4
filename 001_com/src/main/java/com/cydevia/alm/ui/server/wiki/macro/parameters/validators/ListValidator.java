/*
 * Checks a list-valued macro parameter element by element. It reports one error for each element
 * outside an optional set of allowed values and one for each repeated element. Every error is
 * collected instead of stopping at the first.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationError;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationErrorImpl;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationResultsImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListValidator extends AbstractValidator<List<String>> {

    /**
     * Allowed values; null means any value is accepted and only duplicates are reported.
     */
    private final Set<String> possibleValues;

    public ListValidator(@NotNull final MacroContext context,
                         @NotNull final PlainMacroParameter parameter,
                         @Nullable final Set<String> possibleValues) {

        super(context, parameter);
        this.possibleValues = possibleValues;
    }

    @NotNull
    @Override
    public MacroValidationResults validate(@Nullable final List<String> parameterValue) {
        List<MacroValidationError> statuses = new ArrayList();
        // A null or empty list skips the loop, so the result wraps an empty error list.
        if (parameterValue != null && parameterValue.size() > 0) {
            Set<String> usedValues = new HashSet<>();
            for (String element : parameterValue) {
                // Elements are trimmed before both checks, so " a" and "a" count as the same
                // value.
                element = element.trim();
                // The allowed-value check comes first, so a repeated disallowed value is reported
                // as disallowed each time and never as a duplicate. Example with allowed {a, b}
                // and input [a, a, c]: the first a is recorded, the second a gives the duplicate
                // message, and c gives the not-allowed message.
                if (possibleValues != null && !possibleValues.contains(element)) {
                    statuses.add(new MacroValidationErrorImpl(context.getUiContext().localization().getString("macro.validation.listValidator1", new String[]{element})));
                } else if (usedValues.contains(element)) {
                    statuses.add(new MacroValidationErrorImpl(context.getUiContext().localization().getString("macro.validation.listValidator2", new String[]{element})));
                } else {
                    usedValues.add(element);
                }
            }
        }
        
        return new MacroValidationResultsImpl(statuses);
    }

}
