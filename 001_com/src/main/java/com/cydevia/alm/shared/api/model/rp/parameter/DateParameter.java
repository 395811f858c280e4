/*
 * Date parameter that can be used in queries. It is set either by a relative day count or by an
 * absolute Date, and the Builder re-declares both setters to return itself.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface DateParameter extends RichPageParameter, ParameterUsableInQuery {

    /**
     * @return current value
     */
    @NotNull
    Date value();

    /**
     * value() is declared non-null, so callers need no null check whichever of the two setters was
     * used.
     */
    boolean isRelative();

    @NotNull
    Setter set();

    interface Builder extends DateParameter.Setter, RichPageParameter.Builder<DateParameter, Builder> {
        @Override
        @NotNull
        Builder relative(int days);

        @Override
        @NotNull
        Builder absolute(@NotNull Date value);
    }

    interface Setter {

        /**
         * Takes a plain int day count; the signature places no bound or sign on it.
         */
        @NotNull
        Setter relative(int days);

        @NotNull
        Setter absolute(@NotNull Date value);
    }
}
