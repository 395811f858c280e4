/*
 * Base editor for scope-dependent parameters, reading the scope straight from its parameter and
 * leaving subclasses to react through handleScopeChange.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ParameterDependingOnQueryScopeEditor<T extends ParameterDependingOnQueryScope>
        extends NoncollapsibleParameterEditor<T> {

    protected ParameterDependingOnQueryScopeEditor(@NotNull T parameter, @NotNull UiContext context,
            @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
    }

    /**
     * Null while the parameter has neither been given nor copied a scope.
     */
    @Nullable
    protected final QueryScope getQueryScope() {
        return parameter.scope;
    }

    /**
     * Called by the parameter after the new scope is stored, so getQueryScope already returns it.
     */
    protected abstract void handleScopeChange();

}
