/*
 * Defines global() as forProject(null), so subclasses only implement the project form.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IScopeSelector;

import org.jetbrains.annotations.NotNull;

public abstract class ScopeSelector<T> implements IScopeSelector<T> {

    @Override
    @NotNull
    public final T global() {
        return this.forProject(null);
    }
}
