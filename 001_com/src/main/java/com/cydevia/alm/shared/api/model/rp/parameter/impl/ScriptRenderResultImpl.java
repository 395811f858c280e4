/*
 * Immutable outcome of rendering a script: either rendered content, or an error message with an
 * optional cause. Instances come only from the two static factories, and success is judged solely
 * by whether an error message is present.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.api.model.rp.parameter.ScriptRenderResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScriptRenderResultImpl implements ScriptRenderResult {

    @NotNull
    private final String content;

    @Nullable
    private final String errorMessage;

    @Nullable
    private final Exception errorCause;

    /**
     * Private so that only the factories decide which combination of fields a result can have.
     */
    private ScriptRenderResultImpl(@NotNull String content, @Nullable String errorMessage, @Nullable Exception errorCause) {
        this.content = content;
        this.errorMessage = errorMessage;
        this.errorCause = errorCause;
    }

    @NotNull
    public static ScriptRenderResultImpl success(@NotNull String content) {
        return new ScriptRenderResultImpl(content, null, null);
    }

    @NotNull
    public static ScriptRenderResultImpl error(@NotNull String errorMessage, @Nullable Exception errorCause) {
        // Content becomes an empty string rather than null, so content() still returns a non-null
        // value on failure.
        return new ScriptRenderResultImpl("", errorMessage, errorCause);
    }

    @Override
    @NotNull
    public String content() {
        return content;
    }

    @Override
    public boolean isSuccessful() {
        // Depends only on errorMessage, so a result built by error() with a message reports false.
        return errorMessage == null;
    }

    @Override
    @Nullable
    public String errorMessage() {
        return errorMessage;
    }

    @Override
    @Nullable
    public Exception errorCause() {
        return errorCause;
    }
}
