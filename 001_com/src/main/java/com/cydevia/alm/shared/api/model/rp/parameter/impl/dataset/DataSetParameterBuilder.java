/*
 * Builds or edits a data set parameter by writing straight into the wrapped DataSetParameterImpl
 * held in result. That instance is either a fresh one made from a label or an existing one passed
 * in by the parameter's set(). Scope and prototype are chosen through selector objects whose
 * callbacks store the choice and return this builder for chaining. Type changes go through setType
 * so that the query scope is refreshed once a scope exists. Each query method records the query
 * type and then fills either the Lucene text or the three SQL parts, blanking the other form.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;
import com.cydevia.alm.shared.api.model.internal.PrototypeSelectorImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter.Builder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.CompositeParameterBase;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataSetParameterBuilder
        extends CompositeParameterBase.BuilderBaseImpl<DataSetParameterImpl, DataSetParameter, DataSetParameter.Builder>
        implements DataSetParameter.Builder {

    public DataSetParameterBuilder(@NotNull String label) {
        super(new DataSetParameterImpl(label));
    }

    /**
     * Package-private; wraps an existing parameter so every change applies to it in place, as used
     * by DataSetParameterImpl.set().
     */
    DataSetParameterBuilder(DataSetParameterImpl parameter) {
        super(parameter);
    }

    @Override
    @NotNull
    public ScopeSelector<Builder> scope() {
        return new ScopeSelectorImpl<Builder>() {
            @Override
            @NotNull
            protected Builder selected(@NotNull final ScopeImpl scope) {
                // setScope on the parameter also recomputes the query scope and passes it to an
                // open editor.
                result.setScope(scope);
                return DataSetParameterBuilder.this;
            }
        };
    }

    @Override
    @NotNull
    public PrototypeSelector<Builder> prototype() {
        return new PrototypeSelectorImpl<Builder>() {
            @Override
            @NotNull
            public Builder byEnum(@NotNull final PrototypeEnum value) {
                // The whole type is replaced and only the prototype is passed, so a subtype set
                // earlier is not carried over.
                setType(new DataSetType(value));
                return DataSetParameterBuilder.this;
            }
        };
    }

    @Override
    @NotNull
    public Builder subtype(@Nullable final String value) {
        // Keeps the current prototype and replaces only the subtype; null is passed on unchanged.
        setType(new DataSetType(result.type.prototype(), value));
        return this;
    }

    /**
     * The query scope depends on the type, so it is recomputed and pushed to any open editor, as
     * setScope does; a parameter not initialized yet has no scope and gets its query scope in
     * initialize().
     */
    private void setType(@NotNull final DataSetType type) {
        result.type = type;
        if (result.scope != null) {
            result.handleQueryScopeOrTypeChange();
        }
    }

    @Override
    @NotNull
    public DataSetParameterBuilder luceneQuery(@Nullable final String value) {
        // The query type is set before the text; setLuceneQuery is shared with
        // lucenePlusVelocityQuery, which differs only in this value.
        result.query.queryType = QueryType.lucene;
        setLuceneQuery(value);
        return this;
    }

    private void setLuceneQuery(@Nullable final String value) {
        // Null becomes non-null here, and the SQL parts are blanked so switching from an SQL query
        // leaves no old SQL text behind.
        result.query.luceneQuery = StringUtils.getNotNull(value);
        result.query.sqlColumnsQuery = "";
        result.query.sqlTablesQuery = "";
        result.query.sqlRestQuery = "";
    }

    @Override
    @NotNull
    public DataSetParameterBuilder lucenePlusVelocityQuery(@Nullable final String value) {
        result.query.queryType = QueryType.luceneVelocity;
        setLuceneQuery(value);
        return this;
    }

    @Override
    @NotNull
    public DataSetParameterBuilder sqlQuery(@Nullable final String columnsQuery, @Nullable final String tablesQuery,
            @Nullable final String restQuery) {
        result.query.queryType = QueryType.sql;
        setSqlQuery(columnsQuery, tablesQuery, restQuery);
        return this;
    }

    private void setSqlQuery(@Nullable final String columnsQuery, @Nullable final String tablesQuery,
            @Nullable final String restQuery) {
        // Mirror of setLuceneQuery: the Lucene text is blanked and each SQL part is made non-null.
        result.query.luceneQuery = "";
        result.query.sqlColumnsQuery = StringUtils.getNotNull(columnsQuery);
        result.query.sqlTablesQuery = StringUtils.getNotNull(tablesQuery);
        result.query.sqlRestQuery = StringUtils.getNotNull(restQuery);
    }

    @Override
    @NotNull
    public DataSetParameterBuilder sqlPlusVelocityQuery(@Nullable final String columnsQuery,
            @Nullable final String tablesQuery, @Nullable final String restQuery) {
        // Same field layout as sqlQuery; only the query type records Velocity, which
        // usesSomePageParameter later reads through isVelocity.
        result.query.queryType = QueryType.sqlVelocity;
        setSqlQuery(columnsQuery, tablesQuery, restQuery);
        return this;
    }
}
