/*
 * Composite parameter that defines a query-backed data set from a scope, a prototype, an optional
 * subtype and a Lucene or SQL query, each available with or without Velocity. The read accessors
 * expose the stored settings, getFor() hands out a DataSetAccessor for retrieving the matching
 * data, and set() returns a Setter for making changes. The Builder repeats every Setter method
 * with a Builder return type, so a chain of construction calls keeps its type.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSetParameter extends CompositeParameter {

    @NotNull
    Scope scope();

    @NotNull
    PrototypeEnum prototype();

    @Nullable
    String subtype();

    @NotNull
    DataSetAccessor getFor();

    @NotNull
    Setter set();

    /**
     * Inherits from both Setter and BuilderBase. Each override narrows the return type to Builder,
     * and the scope and prototype selectors are parameterised on Builder rather than on a wildcard
     * Setter.
     */
    interface Builder extends DataSetParameter.Setter, CompositeParameter.BuilderBase<DataSetParameter, Builder> {
        @Override
        @NotNull
        ScopeSelector<DataSetParameter.Builder> scope();

        @Override
        @NotNull
        PrototypeSelector<DataSetParameter.Builder> prototype();

        @Override
        @NotNull
        Builder subtype(@Nullable String subtype);

        @Override
        @NotNull
        Builder luceneQuery(@Nullable String query);

        @Override
        @NotNull
        Builder lucenePlusVelocityQuery(@Nullable String query);

        @Override
        @NotNull
        Builder sqlQuery(@Nullable String sqlFrom, @Nullable String sqlWhere, @Nullable String hibernateQuery);

        @Override
        @NotNull
        Builder sqlPlusVelocityQuery(@Nullable String sqlFrom, @Nullable String sqlWhere, @Nullable String velocity);

        @Override
        @NotNull
        Builder add(@NotNull String name, @NotNull RichPageParameter parameter);
    }

    interface Setter {
        @NotNull
        ScopeSelector<? extends Setter> scope();

        @NotNull
        PrototypeSelector<? extends Setter> prototype();

        @NotNull
        Setter subtype(@Nullable String subtype);

        /**
         * Velocity is NOT applied
         * @see #lucenePlusVelocityQuery(java.lang.String)
         * @see Builder#scope
         * @see Builder#subtype
         */
        @NotNull
        Setter luceneQuery(@Nullable String lucene);

        @NotNull
        Setter lucenePlusVelocityQuery(@Nullable String luceneWithVelocity);

        /**
         * All three strings may be null. The third one names a Hibernate query, whereas
         * sqlPlusVelocityQuery takes Velocity text in that position.
         */
        @NotNull
        Setter sqlQuery(@Nullable String sqlFrom, @Nullable String sqlWhere, @Nullable String hibernateQuery);

        @NotNull
        Setter sqlPlusVelocityQuery(@Nullable String sqlFrom, @Nullable String sqlWhere, @Nullable String velocity);

    }
}
