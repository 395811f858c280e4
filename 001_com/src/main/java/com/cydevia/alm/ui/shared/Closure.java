/*
 * Deferred computation that yields a value of type T when executed.
 */
package com.cydevia.alm.ui.shared;

public interface Closure<T> {

    public abstract T execute();
}
