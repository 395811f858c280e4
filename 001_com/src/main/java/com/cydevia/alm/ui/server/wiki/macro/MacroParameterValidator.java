/*
 * Checks a possibly null parameter value, returns its validation results, and reports a
 * stop-on-error flag.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MacroParameterValidator<V> {
    @NotNull
    MacroValidationResults validate(@Nullable V value);

    boolean isStopOnError();
}
