/*
 * Looks up nested parameters by key, reports which keys the source defines, and exposes the scope
 * they are read in.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.init;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public interface RichPageParametersInitializer {
    @NotNull
    RichPageParameterInitializer get(@NotNull String key);

    @NotNull
    ImmutableStrictList<String> getDefinedKeys();

    @NotNull
    Scope getScope();
}
