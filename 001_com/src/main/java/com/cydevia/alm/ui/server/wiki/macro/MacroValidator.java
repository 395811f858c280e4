/*
 * Validates a whole macro and returns non-null results.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import org.jetbrains.annotations.NotNull;

public interface MacroValidator {
    @NotNull
    MacroValidationResults validate();
}
