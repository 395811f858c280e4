/*
 * Turns a scope choice (a project by id, global, or a given scope) into a ScopeImpl and returns
 * the result of the subclass's selected method for it. One shared OnlyOnceChecker is checked on
 * each of the three entry points, so the once-only rule covers them together rather than each
 * separately.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.widget.OnlyOnceChecker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ScopeSelectorImpl<T> implements ScopeSelector<T> {

    @NotNull
    private OnlyOnceChecker checker = new OnlyOnceChecker("Can be used only once");

    @Override
    @NotNull
    public final T forProject(final @Nullable String projectId) {
        checker.check();
        return selected((ScopeImpl) new ScopeFactoryImpl().project(projectId));
    }

    @Override
    @NotNull
    public final T global() {
        checker.check();
        return selected((ScopeImpl) new ScopeFactoryImpl().global());
    }

    @Override
    @NotNull
    public final T forScope(final @Nullable Scope scope) {
        checker.check();
        // A null scope falls back to the global scope. A non-null scope must be a ScopeImpl, or
        // the cast throws ClassCastException.
        return selected((ScopeImpl) (scope != null ? scope : new ScopeFactoryImpl().global()));
    }

    @NotNull
    protected abstract T selected(@NotNull ScopeImpl scope);

}
