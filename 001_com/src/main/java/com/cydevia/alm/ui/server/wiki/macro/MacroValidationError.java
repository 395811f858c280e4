/*
 * Holds one validation failure as a non-null message string.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import org.jetbrains.annotations.NotNull;

public interface MacroValidationError {
    @NotNull
    String getMessage();
}
