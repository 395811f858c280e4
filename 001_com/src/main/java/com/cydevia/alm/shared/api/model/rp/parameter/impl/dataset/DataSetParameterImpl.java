/*
 * Holds a rich page data set parameter made of a type (prototype plus subtype), a scope
 * sub-parameter, a query and named child parameters. initialize reads these from stored child
 * parameters, and persist writes them back under the same keys. buildDocumentation reuses persist
 * to emit example variants. Whenever scope or type changes, the query scope derived from both is
 * pushed to the base class and to any editor. The DataSetEditor is created lazily by
 * getEditorWidget, validate makes it apply pending input first, and set() hands out a builder that
 * edits this instance in place.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetAccessor;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.CompositeParameterBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataSetParameterImpl
        extends CompositeParameterBase<DataSetParameterImpl, DataSetEditor>
        implements DataSetParameter {

    /**
     * Child parameter keys for the scope and the nested page parameters; persist and initialize
     * must use the same names.
     */
    private static final String keyScope = "scope";
    private static final String keyChildren = "children";

    /**
     * Starts as the WorkItem prototype until initialize or the builder replaces it.
     */
    @NotNull
    DataSetType type = new DataSetType(PrototypeEnum.WorkItem);
    /**
     * Null until initialize creates it; scope(), getSelectedScope(), getCurrentScope() and
     * setScope use it without a null check, while persist and buildDocumentation check first.
     */
    protected ScopeParameterImpl scope;
    /**
     * The query is built with a reference back to this parameter.
     */
    DataSetQuery query = new DataSetQuery(this);

    public DataSetParameterImpl(@NotNull String label) {
        super(label);
    }

    public DataSetParameterImpl() {
    }

    @Override
    @NotNull
    public Scope scope() {
        return scope.scope();
    }

    @Nullable
    public Scope getSelectedScope() {
        return scope.getSelectedScope();
    }

    @NotNull
    public Scope getCurrentScope() {
        return scope.getCurrentScope();
    }

    public void setScope(@Nullable Scope scope) {
        this.scope.setScope(scope);
        // Recomputes the query scope from the new scope and the current type.
        handleQueryScopeOrTypeChange();
    }

    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return type.prototype();
    }

    @Override
    @Nullable
    public String subtype() {
        return type.subtype();
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.DataSet;
    }

    @Override
    public void validate() {
        // Flushes editor input into this parameter before the base validation runs.
        if (editor != null) {
            editor.applyChanges();
        }
        super.validate();
    }

    @NotNull
    @Override
    protected DataSetParameterImpl createNewInstance() {
        DataSetParameterImpl instance = new DataSetParameterImpl(label);
        createContainedParametersIn(instance);
        return instance;
    }

    @Override
    protected void copyValuesFrom(@NotNull DataSetParameterImpl other) {
        super.copyValuesFrom(other);
        type = other.type;
        // The scope object is shared by reference with other, while the query below gets a new
        // instance bound to this parameter and only its values are copied.
        scope = other.scope;
        query = new DataSetQuery(this);
        query.copyValuesFrom(other.query);
    }

    @Override
    public void persist(@NotNull final RichPageParameterPersistor persistor) {
        // When the inherited provider persists the parameter, none of this parameter's own values
        // are written.
        if (inheritedParameterProvider.persist(persistor)) {
            return;
        }
        final RichPageParametersPersistor childParameters = persistor.childParameters();
        // The scope is written only when one was explicitly selected, so the default current scope
        // leaves no scope entry.
        if (scope != null && scope.getSelectedScope() != null) {
            scope.persist(childParameters.add(keyScope));
        }
        type.persist(childParameters);
        query.persist(childParameters);
        // The children entry is written only when there are child parameters.
        if (!parameters.isEmpty()) {
            RichPageParameterUtil.persistPageParametersFromMap(parameters,
                    childParameters.add(keyChildren).childParameters());
        }
    }

    @Override
    public void buildDocumentation(@NotNull final ParameterDocumentationMainBuilder builder) {
        isWidgetParameter = true;
        // The first variant persists the state as it is before any example values are set.
        persist(builder.variant("Default (current scope)", null));
        if (scope != null) {
            scope.buildDocumentation(builder);
        }
        // From here on, type, child parameters and query of this instance are overwritten with
        // example values, for instance WorkItem with subtype "[task]".
        type = new DataSetType(PrototypeEnum.WorkItem, "[task]");
        createExampleData(parameters);
        query = new DataSetQuery(this);
        query.configureForLuceneDocumentation();
        persist(builder.variant("Lucene query with project scope, subtype and child parameters", null));
        // The same query object is reconfigured, so the SQL variant replaces the Lucene settings
        // written just before.
        query.configureForSqlDocumentation();
        persist(builder.variant("SQL query with project scope, subtype and child parameters", null));
        builder.allowedValues("queryType", QueryType.values());
        builder.allowedValues("prototype", PrototypeEnum.WorkItem, PrototypeEnum.RichPage, PrototypeEnum.Plan,
                PrototypeEnum.TestRun, PrototypeEnum.Document);
        addExampleText(builder);
    }

    @Override
    public void initialize(@NotNull final RichPageParameterInitializer initializer) {
        super.initialize(initializer);

        RichPageParametersInitializer childParameters = initializer.getChildParameters();
        // The current type is passed along with the stored children; on a fresh instance that is
        // the WorkItem default.
        type = DataSetType.createFromInitializer(childParameters, type);
        // A new scope parameter replaces any earlier one before the scope key is read.
        scope = new ScopeParameterImpl();
        scope.initialize(childParameters.get(keyScope));
        // Must run after type and scope are set, because getQueryScope reads both and scope()
        // needs the scope parameter.
        handleQueryScopeOrTypeChange();
        parameters = RichPageParameterUtil.initializePageParametersFromMap(
                initializer.getChildParameters().get(keyChildren).getChildParameters(), parameters);
        query.initialize(childParameters);
    }

    @Override
    @NotNull
    public DataSetAccessor getFor() {
        return new DataSetAccessorImpl(this, renderingContext.transaction());
    }

    @Override
    @NotNull
    public SharedWidget getEditorWidget(
            @NotNull UiContext context,
            @NotNull ParameterEditorCallback callback) {
        // Created once and then reused, so context and callback from later calls are not used.
        if (editor == null) {
            editor = new DataSetEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }

    /**
     * Calls from outside are ignored; the query scope only changes through
     * handleQueryScopeOrTypeChange, which calls the base method directly.
     */
    @Override
    public void setQueryScopeAndType(@NotNull QueryScope scope, @NotNull QueryType queryType) {
    }

    void handleQueryScopeOrTypeChange() {
        // Built from the current scope() and type, so a change to either needs this call to keep
        // the base class and editor in step.
        QueryScope qs = getQueryScope();
        super.setQueryScopeAndType(qs, query.queryType);
        if (editor != null) {
            editor.setQueryScope(qs);
        }
    }

    @NotNull
    QueryScope getQueryScope() {
        return new QueryScope(scope(), type, false);
    }

    @Override
    public boolean usesSomePageParameter() {
        // A Velocity query type counts as using page parameters even when no child parameter does.
        if (super.usesSomePageParameter() || query.queryType.isVelocity) {
            return true;
        }
        return false;
    }

    @NotNull
    ReadOnlyStrictMap<String, ParameterImplBase> parameters() {
        return parameters;
    }

    @NotNull
    @Override
    public Setter set() {
        // Only allowed on widget parameters; the builder wraps this instance, so its setters
        // change this parameter directly.
        checkIsWidgetParameter();
        return new DataSetParameterBuilder(this);
    }

}
