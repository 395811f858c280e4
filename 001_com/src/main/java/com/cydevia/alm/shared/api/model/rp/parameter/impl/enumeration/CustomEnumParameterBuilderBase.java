/*
 * Fluent setter that writes straight into the CustomEnumParameterImpl held as result. Each method
 * changes that instance and returns itself cast to T, so a chain keeps the caller's interface
 * type, Builder or Setter. One constructor starts from a fresh parameter with the given label; the
 * other wraps an existing parameter, which CustomEnumParameterImpl.set() uses to edit it in place.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterBuilderBase<T extends CustomEnumParameter.Setter> extends ParameterImplBase.Builder<CustomEnumParameterImpl, CustomEnumParameter, CustomEnumParameter.Builder> implements CustomEnumParameter.Setter {
    CustomEnumParameterBuilderBase(@NotNull String label) {
        super(new CustomEnumParameterImpl(label));
    }

    CustomEnumParameterBuilderBase(@NotNull CustomEnumParameterImpl parameter) {
        super(parameter);
    }

    /**
     * Items are keyed by value, so adding the same value again replaces its label. A null label is
     * allowed, and name lookups then fall back to the value itself.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T addEnumItem(@NotNull String value, @Nullable String label) {
        result.enumerations.put(value, label);
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T allowNoValue(boolean allow) {
        result.allowNoValue = allow;
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T allowMultipleValues(boolean allow) {
        // The flag is stored first and the current values are checked against it afterwards, so
        // calling this after values() re-checks values that are already set.
        result.allowMultipleValues = allow;
        result.checkMultipleValues(result.values);
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T values(@Nullable Iterable<String> values) {
        result.setValues(values);
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T values(@Nullable String... values) {
        // Varargs are wrapped in a StrictListImpl before going through the same setValues path as
        // the Iterable overload.
        result.setValues(new StrictListImpl<>(values));
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T singleValue(@Nullable String value) {
        result.setSingleValue(value);
        return (T) this;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public T clear() {
        result.enumerations.clear();
        return (T) this;
    }

}
