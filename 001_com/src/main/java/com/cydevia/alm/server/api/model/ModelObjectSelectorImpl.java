package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for fluent selectors that can be finished. The revision setter returns the selector itself
 * for chaining, and every setter must reject changes once subclasses set the finished flag.
 */
public abstract class ModelObjectSelectorImpl<T, S extends ModelObjectSelector<T, S, R>, R extends ModelObjectReference> implements ModelObjectSelector<T, S, R> {
    protected boolean finished;
    @Nullable
    protected String revision;
    
    /**
     * Subclasses call this at the start of every builder step so a finished selection cannot be
     * changed.
     */
    protected final void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @NotNull
    @Override
    public final S revision(@Nullable String revision) {
        checkFinished();
        this.revision = revision;
        // Unchecked cast that relies on each subclass declaring itself as S.
        return (S) this;
    }
}
