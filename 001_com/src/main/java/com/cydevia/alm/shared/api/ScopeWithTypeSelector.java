package com.cydevia.alm.shared.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scope selection and type for configuration operations.
 */
public interface ScopeWithTypeSelector<T> extends ScopeSelector<T> {
    /**
     * Sets a concrete work item type
     * @return ScopeWithTypeSelector instance for chained API call
     */
    @NotNull
    ScopeWithTypeSelector<T> forType(@Nullable String typeId);
}
