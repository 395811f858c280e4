/*
 * Immutable wrapper that carries a link's non-null data into Decorator.getDecoration.
 */
package com.cydevia.alm.shared.tracker.decorators;

import org.jetbrains.annotations.NotNull;

public final class DecoratorReference<T> {

    @NotNull
    private final T data;
    
    public DecoratorReference(@NotNull T data) {
        this.data = data;
    }
    
    @NotNull
    public T getData() {
        return data;
    }
    
}
