/*
 * Integer parameter that can be used in queries. Its value may be null both when it is read and
 * when it is set, and the Builder returns itself from value for chaining.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntegerParameter extends RichPageParameter, ParameterUsableInQuery {

    /**
     * @return current value
     */
    @Nullable
    Integer value();

    @NotNull
    Setter set();

    interface Builder extends Setter, RichPageParameter.Builder<IntegerParameter, Builder> {
        @Override
        @NotNull
        IntegerParameter.Builder value(@Nullable Integer value);
    }

    interface Setter {

        @NotNull
        Setter value(@Nullable Integer value);
    }
}
