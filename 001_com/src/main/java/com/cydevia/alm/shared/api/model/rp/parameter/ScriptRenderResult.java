/*
 * Outcome of rendering a script: content, a success flag, and an optional error message and cause.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScriptRenderResult {

    @NotNull String content();

    boolean isSuccessful();

    @Nullable String errorMessage();

    @Nullable Exception errorCause();
}
