/*
 * Wraps a list of validation errors as a read-only result whose isOK is true exactly when the list
 * is empty.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.cydevia.alm.ui.server.wiki.macro.MacroValidationError;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MacroValidationResultsImpl implements MacroValidationResults {
    
    private final List<MacroValidationError> errors;
    
    /**
     * Calling with no arguments gives an empty list, so the result is OK.
     */
    public MacroValidationResultsImpl(MacroValidationError... errors) {
        this(Arrays.asList(errors));
    }
    
    public MacroValidationResultsImpl(List<MacroValidationError> errors) {
        // Wrapped with Collections.unmodifiableList so callers of getErrors cannot add or remove
        // errors.
        this.errors = Collections.unmodifiableList(errors);
    }
    
    @NotNull
    @Override
    public List<MacroValidationError> getErrors() {
        return errors;
    }
    
    @Override
    public boolean isOK() {
        return errors.isEmpty();
    }
}
