/*
 * Reads and writes one value of SharedUiProperties under the key fixed at construction; subclasses
 * only supply wrapValue, which turns a typed value into the IUICustomizationValue that set stores.
 * Reading returns whatever getValue yields, cast to T, so null means unset.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed access to a single value stored in {@link SharedUiProperties} under a key.
 */
public abstract class AbstractSharedUiData<T> {

    @NotNull
    private String key;
    @NotNull
    private SharedUiProperties sharedUiProperties;

    public AbstractSharedUiData(@NotNull String key, @NotNull SharedUiProperties sharedUiProperties) {
        this.key = key;
        this.sharedUiProperties = sharedUiProperties;
    }

    @Nullable
    public T get() {
        return sharedUiProperties.<T> getValue(key);
    }

    @NotNull
    public T get(@NotNull T defaultValue) {
        T ret = this.<T> get();
        // The fallback applies only when the stored value is null, e.g. an unset key read with
        // default 5 returns 5.
        if (ret == null) {
            return defaultValue;
        }
        return ret;
    }

    public void set(@Nullable T value) {
        sharedUiProperties.setValue(key, this.<T> wrapValue(value));
    }

    @NotNull
    protected abstract IUICustomizationValue wrapValue(@Nullable T value);

    public boolean areEqual(@Nullable T anotherValue) {
        T value = this.<T> get();
        return ObjectUtils.areEqual(value, anotherValue);
    }

    public void set(@Nullable T newValue, boolean isNullUnset) {
        // Unlike set(value), a null here clears the key instead of storing a wrapped null.
        if (newValue == null) {
            sharedUiProperties.clearValue(key);
        } else {
            set(newValue);
        }
    }

    public void clear() {
        sharedUiProperties.clearValue(key);
    }

    public boolean isDefined() {
        if (this.<T> get() == null) {
            return false;
        }
        return true;
    }

}
