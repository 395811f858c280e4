/*
 * Boolean rich page parameter that can be used in queries. set() returns a Setter, and the Builder
 * repeats the same value call but returns itself so calls can be chained.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface BooleanParameter extends RichPageParameter, ParameterUsableInQuery {

    /**
     * @return current value
     */
    boolean value();

    @NotNull
    Setter set();

    interface Builder extends BooleanParameter.Setter, RichPageParameter.Builder<BooleanParameter, Builder> {
        @Override
        @NotNull
        Builder value(boolean value);
    }

    interface Setter {

        @NotNull
        Setter value(boolean value);
    }
}
