/*
 * Holds a rich-page sorting parameter: an ordered list of sort fields, each an id plus a
 * descending flag, tied to a query scope, a data-set type and a query type. Fields come from three
 * sources: the builder (setters or a Lucene sort string), initialize (stored id/descending
 * entries, which persist writes back), and buildDocumentation (a fixed example).
 * asLuceneSortString turns the list back into a space-separated string. setQueryScopeAndType is
 * where a new scope, type or query type arrives; it may clear or rebuild the fields, then tells
 * the lazily created editor to refresh. On the server, fields() resolves each stored id against
 * the columns available for the current scope and type.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;
import com.cydevia.alm.shared.api.model.internal.PrototypeSelectorImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingField;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortingParameterImpl extends ParameterImplBase<SortingParameterImpl, SortingParameterEditor> implements SortingParameter {
    /**
     * Keys of the child parameters written for each list entry by persist and read back by
     * initializeAsWidgetParameter.
     */
    private static final String PARAMETER_ID = "id";
    private static final String PARAMETER_DESCENDING = "descending";
    @Nullable
    private QueryType queryType;

    public static final class Builder extends ParameterImplBase.Builder<SortingParameterImpl, SortingParameter, SortingParameter.Builder> implements SortingParameter.Builder {
        public Builder(@NotNull final String label) {
            super(new SortingParameterImpl(label));
        }

        /**
         * Wraps an existing instance, so the setters returned by set() change that parameter
         * directly.
         */
        private Builder(@NotNull final SortingParameterImpl parameter) {
            super(parameter);
        }

        @NotNull
        @Override
        public ScopeSelector<SortingParameter.Builder> scope() {
            return new ScopeSelectorImpl<SortingParameter.Builder>() {
                @NotNull
                @Override
                protected SortingParameter.Builder selected(@NotNull ScopeImpl scope) {
                    result.scope = scope;
                    return Builder.this;
                }
            };
        }

        @NotNull
        @Override
        public PrototypeSelector<SortingParameter.Builder> prototype() {
            return new PrototypeSelectorImpl<SortingParameter.Builder>() {
                @NotNull
                @Override
                public SortingParameter.Builder byEnum(@NotNull final PrototypeEnum value) {
                    // Builds a new DataSetType from the prototype alone, so a subtype set earlier
                    // is lost; call prototype() before subtype().
                    result.type = new DataSetType(value);
                    return Builder.this;
                }
            };
        }

        @NotNull
        @Override
        public SortingParameterImpl.Builder subtype(@Nullable String value) {
            // Keeps the current prototype and replaces only the subtype.
            result.type = new DataSetType(result.type.prototype(), value);
            return this;
        }

        @NotNull
        @Override
        public SortingParameterImpl.Builder byLuceneSortString(@Nullable final String value) {
            if (value == null) {
                result.fields = ImmutableStrictList.EMPTY;
                return this;
            }
            // Ids are separated by spaces and a leading "~" marks descending, so "priority
            // ~created" gives priority ascending and created descending; empty tokens from
            // repeated spaces are skipped, and a null value gives the empty list.
            String[] fieldIds = value.split(" ");
            StrictList<SortingFieldImpl> list = new StrictListImpl<SortingFieldImpl>();
            for (String fieldId : fieldIds) {
                if (!fieldId.isEmpty()) {
                    boolean descending = fieldId.startsWith("~");
                    if (descending) {
                        fieldId = fieldId.substring(1);
                    }
                    list.add(new SortingFieldImpl(fieldId, descending));
                }
            }
            result.fields = list.toImmutable();
            return this;
        }
    }

    @NotNull
    ImmutableStrictList<SortingFieldImpl> fields = ImmutableStrictList.EMPTY;
    @Nullable
    Scope scope;
    @NotNull
    DataSetType type = new DataSetType(PrototypeEnum.WorkItem);

    public SortingParameterImpl(@NotNull String label) {
        super(label);
    }

    public SortingParameterImpl() {
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Sorting;
    }

    @Override
    @NotNull
    protected SortingParameterImpl createNewInstance() {
        return new SortingParameterImpl(label);
    }

    @Override
    protected void copyValuesFrom(@NotNull SortingParameterImpl other) {
        super.copyValuesFrom(other);
        this.scope = other.scope;
        this.type = other.type;// TODO clone!
        this.queryType = other.queryType;
        this.fields = new ImmutableStrictList<SortingFieldImpl>(other.fields);
    }

    @Override
    public final void initialize(@NotNull final RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // A scope set through the builder wins over the initializer's scope.
        if (scope == null) {
            scope = initializer.getScope();
        }
        // Passes the parameter's own scope and type, so scopeChanged is false; fields are cleared
        // only if QueryType.lucene reports isSql, otherwise just queryType is set.
        setQueryScopeAndType(createQueryScope(), QueryType.lucene);
        // Only widget parameters are supported; for any other parameter this throws after the
        // scope has been set.
        if (!isWidgetParameter) {
            throw new UnsupportedOperationException();
        }
        initializeAsWidgetParameter(initializer);
    }

    private void initializeAsWidgetParameter(@NotNull final RichPageParameterInitializer initializer) {
        StrictList<SortingFieldImpl> result = new StrictListImpl<SortingFieldImpl>();
        for (RichPageParameterInitializer element : initializer.getList()) {
            RichPageParametersInitializer childParameters = element.getChildParameters();
            String id = childParameters.get(PARAMETER_ID).getString();
            // Entries with a null or blank id are skipped.
            if (id == null || StringUtils.isEmptyTrimmed(id)) {
                continue;
            }
            SortingFieldImpl field = new SortingFieldImpl(id, null, null);
            // A missing or null descending value is read as ascending.
            field.setDescending(Boolean.TRUE.equals(childParameters.get(PARAMETER_DESCENDING).getBool()));
            result.add(field);
        }
        // If no entry is valid, the fields already set, for example from a builder sort string,
        // are kept.
        if (!result.isEmpty()) {
            this.fields = result.toImmutable();
        }
    }

    @Override
    public void persist(@NotNull final RichPageParameterPersistor persistor) {
        RichPageParameterListPersistor listPersistor = persistor.list();
        // Writes one list entry per field, in order, holding the same id and descending keys that
        // initializeAsWidgetParameter reads.
        for (SortingFieldImpl field : fields) {
            RichPageParametersPersistor childParameters = listPersistor.add().childParameters();
            childParameters.add(PARAMETER_ID).string(field.id());
            childParameters.add(PARAMETER_DESCENDING).bool(field.descending());
        }
    }

    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public SharedWidget getEditorWidget(@NotNull final UiContext context, @NotNull final ParameterEditorCallback callback) {
        // The editor is created once and then reused; the context and callback of later calls are
        // ignored.
        if (editor == null) {
            editor = new SortingParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    QueryType getQueryType() {
        return queryType;
    }

    // query scope
    public Scope scope() {
        // A null scope falls back to a newly created global scope on each call.
        return scope == null ? new ScopeFactoryImpl().global() : scope;
    }

    @NotNull
    public DataSetType type() {
        return type;
    }

    @NotNull
    QueryScope createQueryScope() {
        return new QueryScope(scope(), type(), false);
    }

    public boolean queryScopeEquals(@NotNull QueryScope queryScope) {
        // Only the scope and the type are compared.
        return queryScope.scope().equals(scope()) && queryScope.type().equals(type());
    }

    @Override
    public void setQueryScopeAndType(@NotNull final QueryScope queryScope, @NotNull QueryType queryType) {
        // Both flags are computed before scope and type are overwritten, so setDefault compares
        // the new prototype with the old one. Switching from WorkItem to another prototype, or to
        // SQL, empties the list. Changing only the scope keeps each field's id and descending
        // flag, but rebuilds the field from just those two values.
        boolean scopeChanged = !queryScopeEquals(queryScope);
        boolean setDefault = queryType.isSql || !queryScope.type().prototype().equals(type().prototype());
        if (scopeChanged) {
            this.scope = queryScope.scope();
            this.type = queryScope.type();
        }
        this.queryType = queryType;
        if (setDefault) {
            fields = ImmutableStrictList.EMPTY;
        } else if (scopeChanged) {
            StrictList<SortingFieldImpl> result = new StrictListImpl<SortingFieldImpl>();
            for (SortingFieldImpl field : fields) {
                result.add(new SortingFieldImpl(field.id(), field.descending()));
            }
            fields = result.toImmutable();
        }
        if (editor != null) {
            // The editor sends a new request only when scopeChanged is true; otherwise it just
            // refreshes its enabled state.
            editor.updateAndLoadDetails(scopeChanged);
        }
    }

    @NotNull
    @Override
    public ImmutableStrictList<SortingField> fields() {
        // On the client the stored list is returned through a cast; on the server each field is
        // resolved through getParsedOnServer.
        return GWT.isClient() ? (ImmutableStrictList<SortingField>) (ImmutableStrictList<?>) fields : new GwtIncompatibleHelper<Void, ImmutableStrictList<SortingField>>() {
              @NotNull
              @Override
              @GwtIncompatible
              public ImmutableStrictList<SortingField> runWithReturnNN() {
                  return getParsedOnServer();
              }
        }.runWithReturnNN();
    }

    @NotNull
    @GwtIncompatible
    private ImmutableStrictList<SortingField> getParsedOnServer() {
        StrictListImpl<SortingField> sortingFields = new StrictListImpl<SortingField>();
        // Looks up the columns for the current scope and type; an id with a matching column is
        // replaced by the field built from that column, an unknown id is kept as stored, and the
        // order is preserved.
        FieldsRequestBase fieldsRequestBase = new FieldsRequestBase(createQueryScope());
        Map<String, JSTableColumn> availableColumns = fieldsRequestBase.getAvailableColumns();
        for (SortingFieldImpl field : fields) {
            JSTableColumn column = availableColumns.get(field.id());
            if (column != null) {
                sortingFields.add(SortingFieldsDataProvider.transform(column));
            } else {
                sortingFields.add(field);
            }
        }
        return sortingFields.toImmutable();
    }

    @Override
    public void buildDocumentation(@NotNull final ParameterDocumentationMainBuilder builder) {
        // Overwrites this instance's fields with a fixed example, type ascending and id
        // descending, and then persists it into a documentation variant.
        fields = new ImmutableStrictList<SortingFieldImpl>(new SortingFieldImpl("type", false), new SortingFieldImpl("id", true));
        this.persist(builder.variant(null, null));
    }

    @Override
    public void validate() {
    }

    @Override
    @Nullable
    public String asLuceneSortString() {
        // An empty list yields null rather than an empty string.
        if (fields.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Each field writes its own part, and the parts are joined with single spaces, the
        // separator byLuceneSortString splits on.
        boolean first = true;
        for (SortingFieldImpl field : fields) {
            if (first) {
                first = false;
            } else {
                builder.append(' ');
            }
            field.appendLuceneSortStringPart(builder);
        }
        return builder.toString();
    }

    @Override
    @NotNull
    public SortingParameter.Setter set() {
        // Only widget parameters may be changed through set(); the returned builder edits this
        // instance.
        checkIsWidgetParameter();
        return new SortingParameterImpl.Builder(this);
    }


}
