package com.cydevia.alm.shared.api.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public utilities for running code against a baseline and for converting text.
 */
public interface CydeviaUtils {

    /**
     * Runs the callback in the named baseline and returns its result, which may be null.
     */
    @Nullable
    <T> T executeInBaseline(@NotNull String baselineName, @NotNull RunnableWithResult<T> runnable);

    /**
     * Runs the callback outside any baseline; the result may be null.
     */
    @Nullable
    <T> T executeOutsideBaseline(@NotNull RunnableWithResult<T> runnable);

    /**
     * Converts the given string to ASCII.
     *
     * @param input the string to convert; may be <code>null</code>
     * @return the converted string
     */
    @NotNull
    String convertToAscii(@Nullable String input);
    
}
