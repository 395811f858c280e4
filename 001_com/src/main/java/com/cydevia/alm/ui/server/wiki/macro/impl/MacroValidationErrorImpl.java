/*
 * Holds a single validation message as an immutable value. getMessage returns exactly the string
 * given to the constructor, with no trimming or formatting.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.cydevia.alm.ui.server.wiki.macro.MacroValidationError;

import org.jetbrains.annotations.NotNull;

public class MacroValidationErrorImpl implements MacroValidationError {
    
    @NotNull
    private final String message;
    
    public MacroValidationErrorImpl(@NotNull String message) {
        this.message = message;
    }
    
    @Override
    @NotNull
    public String getMessage() {
        return message;
    }
    
}
