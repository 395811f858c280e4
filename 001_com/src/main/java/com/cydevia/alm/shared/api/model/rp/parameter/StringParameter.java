/*
 * A parameter holding an optional string value that can also be written into Lucene and SQL
 * queries through ParameterUsableInQuery.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StringParameter extends RichPageParameter, ParameterUsableInQuery {

    @Nullable String value();

    @NotNull Setter set();

    interface Setter {
        @NotNull Setter value(@Nullable String nullValue);
    }

    /**
     * Redeclares value() to return Builder for chaining.
     */
    interface Builder extends Setter, RichPageParameter.Builder<StringParameter, Builder> {

        @Override
        @NotNull Builder value(@Nullable String nullValue);
    }
}
