/*
 * The outcome of a validation: its list of errors and whether it passed.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MacroValidationResults {
    @NotNull
    List<MacroValidationError> getErrors();

    boolean isOK();

    /**
     * A shared passing result with an empty error list; MacroParameterValueConverter.Result.value
     * attaches it to every successful conversion.
     */
    static MacroValidationResults OK = new MacroValidationResults() {

        @NotNull
        @Override
        public List<MacroValidationError> getErrors() {
            return Collections.emptyList();
        }

        @Override
        public boolean isOK() {
            return true;
        }
    };
}
