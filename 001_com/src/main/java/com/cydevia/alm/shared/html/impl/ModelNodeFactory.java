/*
 * Maps underlying nodes of type T to wrappers of type M; createFor must return a wrapper,
 * findOrCreateFor may return null.
 */
package com.cydevia.alm.shared.html.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModelNodeFactory<T, M extends InternalModelNode> {
    @NotNull
    M createFor(@NotNull T node);

    @Nullable
    M findOrCreateFor(@Nullable T node);
}
