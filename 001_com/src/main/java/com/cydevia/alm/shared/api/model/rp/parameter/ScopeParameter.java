/*
 * A parameter holding a Scope, changed through a ScopeSelector reached from set() or from the
 * Builder.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeSelector;

import org.jetbrains.annotations.NotNull;

public interface ScopeParameter extends RichPageParameter {

    public @NotNull Scope scope();

    @NotNull Setter set();

    interface Setter {
        @NotNull ScopeSelector<? extends Setter> scope();
    }

    interface Builder extends Setter, RichPageParameter.Builder<ScopeParameter, Builder> {

        @Override
        @NotNull ScopeSelector<Builder> scope();
    }

}
