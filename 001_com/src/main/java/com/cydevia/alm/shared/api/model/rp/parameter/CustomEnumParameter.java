package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.utils.collections.StrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameter whose options are defined inline as value and name pairs, instead of coming from an
 * existing enumeration.
 */
public interface CustomEnumParameter extends RichPageParameter {

    /**
     * @return enum values
     */
    @NotNull
    StrictList<String> values();

    /**
     * @return single value (if multiple enum values allowed - first value)
     */
    @Nullable
    String singleValue();

    /**
     * @return names of enum values
     */
    @NotNull
    StrictList<String> names();

    /**
     * @return name for single value (if multiple enum values allowed - first value name)
     */
    @Nullable
    String singleName();

    /**
     * When this is false, singleValue is the meaningful accessor; when true, read the full values
     * list.
     */
    boolean allowMultipleValues();

    @NotNull
    Setter set();

    /**
     * Builder overrides re-declare each setter method with a Builder return type, to keep
     * chaining.
     */
    interface Builder extends CustomEnumParameter.Setter, RichPageParameter.Builder<CustomEnumParameter, Builder> {
        @Override
        @NotNull
        Builder addEnumItem(@NotNull String value, @Nullable String name);

        @Override
        @NotNull
        Builder allowNoValue(boolean allowNoValue);

        @Override
        @NotNull
        Builder allowMultipleValues(boolean allowMultipleValues);

        @Override
        @NotNull
        Builder values(@Nullable Iterable<String> values);

        @Override
        @NotNull
        Builder values(@Nullable String... values);

        @Override
        @NotNull
        Builder singleValue(@Nullable String value);
    }

    /**
     * Mutates the options and the selection of an existing parameter.
     */
    interface Setter {

        /**
         * The name may be null, so an item can be added with only its value.
         */
        @NotNull
        Setter addEnumItem(@NotNull String value, @Nullable String name);

        /**
         * Removes the defined options so that a fresh set can be added.
         */
        @NotNull
        Setter clear();

        /**
         * Forces to allow no values for configuration even if {@link #allowMultipleValues} is set to false
         */
        @NotNull
        Setter allowNoValue(boolean allowNoValue);

        @NotNull
        Setter allowMultipleValues(boolean allowMultipleValues);

        @NotNull
        Setter values(@Nullable Iterable<String> values);

        @NotNull
        Setter values(@Nullable String... values);

        @NotNull
        Setter singleValue(@Nullable String value);

    }
}
