package com.cydevia.alm.tracker.workflow;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Arguments of the condition or function call.
 */
public interface IArguments {
    /**
     * Argument name used in rule definition, which is always the first argument.
     */
    @NotNull
    String ATTR_FIELD_NAME = "field.name";

    /**
     * Use {@link #getFieldName()} instead!
     */
    @Deprecated
    @NotNull
    String ATTR_FEATURE = "feature";

    /**
     * Use {@link #getFieldName()} instead!
     */
    @Deprecated
    @NotNull
    String ATTR_FIELD = "field";

    /**
     * The overloads without a default are for required arguments, while those with a default cover
     * optional ones.
     */
    @NotNull
    String getAsString(@NotNull String argumentName);

    @Nullable
    String getAsString(@NotNull String argumentName, @Nullable String defaultValue);

    int getAsInt(@NotNull String argumentName);

    int getAsInt(@NotNull String argumentName, int defaultValue);

    boolean getAsBoolean(@NotNull String argumentName);

    boolean getAsBoolean(@NotNull String argumentName, boolean defaultValue);

    /**
     * The optional variant is presumably lenient when no argument carries the prefix.
     */
    @NotNull
    Set<String> getAsSet(@NotNull String argumentNamePrefix);

    @NotNull
    Set<String> getAsSetOptional(@NotNull String argumentNamePrefix);

    /**
     * The field name may be null when the rule defines no field argument. Callers such as
     * validators must tolerate that.
     */
    @Nullable
    String getFieldName();

    @Nullable
    String getFieldArgumentName();

    @NotNull
    Map<String, String> getArguments();

    /**
     * The result holds only the arguments whose names start with the given prefix.
     */
    @NotNull
    Map<String, String> getArgumentsWithPrefix(@NotNull String prefix);
}
