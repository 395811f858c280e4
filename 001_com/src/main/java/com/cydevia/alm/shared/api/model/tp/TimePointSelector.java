package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fluent lookup of time points by scope and id.
 */
public interface TimePointSelector<T> extends ModelObjectSelector<T, TimePointSelector<T>, TimePointReference> {

    /**
     * <p>Along with {@code order} method allows customizing iteration sequence.</p>
     *
     * <p>By default ({@code traverseUp} not called) iteration starts with current scope, then through parent scopes till the global
     * scope.</p>
     *
     * <p>Calling {@code traverseUp} with {@code true} argument works exactly as without call.</p>
     *
     * <p>Calling {@code traverseUp} with {@code false} argument causes iteration to scan only current scope.</p>
     */
    @NotNull
    TimePointSelector<T> traverseUp(boolean traverse);

    /**
     * Limits the lookup to the given project's scope.
     */
    @NotNull
    TimePointSelector<T> project(@Nullable String projectId);

    /**
     * Limits the lookup to the global scope.
     */
    @NotNull
    TimePointSelector<T> global();

    /**
     * Limits the lookup to an explicit scope.
     */
    @NotNull
    TimePointSelector<T> scope(@NotNull Scope scope);

    /**
     * Fully qualified id.
     */
    @NotNull
    T id(@NotNull String id);

}
