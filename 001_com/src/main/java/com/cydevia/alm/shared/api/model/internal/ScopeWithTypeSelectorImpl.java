/*
 * Selects a scope the same way as the untyped selector, and adds an optional type that is passed
 * with the ScopeImpl to selected. forType must be called before the scope method for its value to
 * be used. Separate checkers guard the scope methods and forType, so each of the two steps is
 * checked on its own. The type stays null when forType is never called.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.OnlyOnceChecker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ScopeWithTypeSelectorImpl<T> implements ScopeWithTypeSelector<T> {

    /**
     * Read when a scope method runs, so it holds whatever forType stored before that call, or
     * null.
     */
    @Nullable
    private String            type;
    @NotNull
    private OnlyOnceChecker   checker     = new OnlyOnceChecker("Can be used only once");
    @NotNull
    private OnlyOnceChecker   typeChecker = new OnlyOnceChecker("Can be used only once");

    @Override
    @NotNull
    public final T forProject(final @Nullable String projectId) {
        checker.check();
        return selected((ScopeImpl) new ScopeFactoryImpl().project(projectId), type);
    }

    @Override
    @NotNull
    public final T global() {
        checker.check();
        return selected((ScopeImpl) new ScopeFactoryImpl().global(), type);
    }

    @Override
    @NotNull
    public final T forScope(final @Nullable Scope scope) {
        checker.check();
        return selected((ScopeImpl) (scope != null ? scope : new ScopeFactoryImpl().global()), type);
    }

    @Override
    @NotNull
    public final ScopeWithTypeSelector<T> forType(@Nullable String type) {
        typeChecker.check();
        // Stores the argument as normalized by StringUtils.getNullOrNotEmptyTrimmed rather than
        // the raw value. Returning this lets callers chain, for example forType(t).global().
        this.type = StringUtils.getNullOrNotEmptyTrimmed(type);
        return this;
    }

    @NotNull
    protected abstract T selected(@NotNull ScopeImpl scope, @Nullable String type);

}
