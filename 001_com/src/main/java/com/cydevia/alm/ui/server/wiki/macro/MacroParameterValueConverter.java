/*
 * Turns one raw macro parameter into a typed value. It returns a Result that carries either the
 * value or the validation errors explaining why no value was produced.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationErrorImpl;
import com.cydevia.alm.ui.server.wiki.macro.impl.MacroValidationResultsImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MacroParameterValueConverter<V> {
    @NotNull
    Result convert(@NotNull PlainMacroParameter parameter);

    /**
     * value pairs a value, possibly null, with the shared OK results. Both error factories leave
     * the value null; the string form wraps one message in a single-error result.
     */
    public static class Result<V> {

        @Nullable
        public final V value;

        @NotNull
        public final MacroValidationResults validationResults;

        @NotNull
        public static <V> Result<V> value(@Nullable V value) {
            return new Result<>(value, MacroValidationResults.OK);
        }

        @NotNull
        public static <V> Result<V> error(@NotNull String validationError) {
            return error(new MacroValidationResultsImpl(new MacroValidationErrorImpl(validationError)));
        }

        @NotNull
        public static <V> Result<V> error(@NotNull MacroValidationResults validationResults) {
            return new Result<>(null, validationResults);
        }

        /**
         * Private, so every Result comes from the factories and a failed conversion never carries
         * a value.
         */
        private Result(@Nullable V value, @NotNull MacroValidationResults validationResults) {
            this.value = value;
            this.validationResults = validationResults;
        }
    }
}
