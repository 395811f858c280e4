/*
 * Base for parameters that hold a query scope and tell their editor when that scope actually
 * changes.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;

import org.jetbrains.annotations.NotNull;

public abstract class ParameterDependingOnQueryScope<T extends ParameterDependingOnQueryScope, E extends ParameterDependingOnQueryScopeEditor>
        extends ParameterImplBase<T, E> {

    QueryScope scope;

    protected ParameterDependingOnQueryScope() {
        super();
    }

    protected ParameterDependingOnQueryScope(@NotNull String id) {
        super(id);
    }

    @Override
    protected void copyValuesFrom(@NotNull T src) {
        super.copyValuesFrom(src);
        // The copy shares the source's scope reference.
        scope = src.scope;
    }

    @Override
    public void setQueryScopeAndType(@NotNull QueryScope scope, @NotNull QueryType queryType) {
        // Comparison calls equals on the new, non-null scope, so a first call while this.scope is
        // null counts as a change; with no editor the scope is just stored.
        boolean scopeChanged = !scope.equals(this.scope);
        this.scope = scope;
        if (editor != null && scopeChanged) {
            editor.handleScopeChange();
        }
    }

}
