/*
 * Adds parameter entries and returns a RichPageParameterPersistor for the entry, which then takes
 * that parameter's value. Nested groups come back to this type through childParameters.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichPageParametersPersistor {
    RichPageParameterPersistor add(@NotNull String name);
    @NotNull RichPageParameterPersistor add(@NotNull String id, @Nullable String name, @NotNull RichPageParameterEnum parameterEnum);
}
