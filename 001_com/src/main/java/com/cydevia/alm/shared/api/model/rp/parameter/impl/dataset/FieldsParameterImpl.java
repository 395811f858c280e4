/*
 * Holds a rich page widget parameter's list of field ids, tied to a query scope built from a
 * scope, a data set type and an optional structure. The list can come from persisted child
 * parameters, a builder, explicit ids, or per-prototype and per-structure defaults, and an
 * optional allow or deny list filters ids in every path except the builder's fields method.
 * setQueryScopeAndType resets the fields to defaults when the prototype or structure changes, and
 * asks the editor, created on first request, to reload. On the server fields() resolves stored ids
 * against the columns available for the query scope; on the client it returns them unchanged.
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
import com.cydevia.alm.shared.api.model.StructureEnum;
import com.cydevia.alm.shared.api.model.StructureSelector;
import com.cydevia.alm.shared.api.model.internal.PrototypeSelectorImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.internal.StructureSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.Field;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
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
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldsParameterImpl extends ParameterImplBase<FieldsParameterImpl, FieldsParameterEditor> implements FieldsParameter
{

    private static final String PARAMETER_ID = "id";
    
    
    /**
     * Default id lists picked by getDefaultFields: one per supported prototype, plus one for the
     * TestRecord structure; setByIds only reads them.
     */
    public static final String TESTRUN_DEFAULT_FIELDS[] = {PARAMETER_ID, "status", "template", "author", "created"};
    public static final String RICHPAGE_DEFAULT_FIELDS[] = {"title", "updated", "updatedBy"};
    public static final String PLAN_DEFAULT_FIELDS[] = {"name", "status", "_progress", "dueDate"};
    public static final String DOCUMENT_DEFAULT_FIELDS[] = {"title", "status", "updated", "updatedBy"};
    public static final String WORKITEM_DEFAULT_FIELDS[] = {"id", "title", "type", "status", "severity"};
    public static final String TEST_RECORD_DEFAULT_FIELDS[] = {"testCase", "defect"};
    
    
    public FieldsParameterImpl(@NotNull String label) {
        super(label);
    }
    
    public FieldsParameterImpl() {
    }
    
    /**
     * Starts empty, so the first setQueryScopeAndType call, made from initialize, fills it with
     * defaults for the current type and structure.
     */
    @NotNull
    ImmutableStrictList<FieldImpl> fields = ImmutableStrictList.EMPTY;
    
    /**
     * Null means not chosen; scope() then answers with the global scope, and initialize fills it
     * from the initializer only while it is still null.
     */
    @Nullable
    Scope scope;
    /**
     * New instances default to the WorkItem prototype, so their defaults are
     * WORKITEM_DEFAULT_FIELDS unless a structure is set.
     */
    @NotNull
    DataSetType type = new DataSetType(PrototypeEnum.WorkItem);
    /**
     * When non-null it takes precedence over the prototype in getDefaultFields, so a TestRun type
     * with structure TestRecord defaults to testCase and defect.
     */
    @Nullable
    StructureEnum structure;
    /**
     * Together with disallowedFields this drives fieldAllowed; the builder clears one whenever it
     * sets the other, and both null admits every id.
     */
    @Nullable
    private ImmutableStrictList<String> allowedFields;
    
    @Nullable
    private ImmutableStrictList<String> disallowedFields;
    
    @NotNull
    @Override
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Fields;
    }
    
    @NotNull
    @Override
    protected FieldsParameterImpl createNewInstance() {
        return new FieldsParameterImpl(this.label);
    }
    
    @Override
    protected void copyValuesFrom(@NotNull FieldsParameterImpl other) {
        // Scope, type and structure references are shared with the other instance, while the three
        // lists are wrapped in new ImmutableStrictList instances.
        super.copyValuesFrom(other);
        this.scope = other.scope;
        this.type = other.type;
        this.structure = other.structure;
        this.fields = new ImmutableStrictList<FieldImpl>(other.fields);
        this.allowedFields = (other.allowedFields == null ? null : new ImmutableStrictList<String>(ObjectUtils.notNull(other.allowedFields)));
        this.disallowedFields = (other.disallowedFields == null ? null : new ImmutableStrictList<String>(ObjectUtils.notNull(other.disallowedFields)));
    }
    
    @Override
    public final void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // An already chosen scope, for example one set through the builder, wins over the
        // initializer's scope.
        if (this.scope == null) {
            this.scope = initializer.getScope();
        }
        // Passes the parameter's own query scope, so this mostly applies defaults: the fields are
        // still empty here, which forces setDefault to true.
        this.setQueryScopeAndType(this.createQueryScope(), QueryType.lucene);
        if (this.isWidgetParameter) {
            this.initializeAsWidgetParameter(initializer);
        } else {
            throw new UnsupportedOperationException();
        }
    }
    
    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        StrictList<FieldImpl> result = new StrictListImpl<FieldImpl>();
        // Each persisted list entry carries its id as the child parameter "id", matching what
        // persist writes.
        for (RichPageParameterInitializer element : initializer.getList()) {
            RichPageParametersInitializer childParameters = element.getChildParameters();
            String id = childParameters.get(PARAMETER_ID).getString();
            if ((id != null) && !StringUtils.isEmptyTrimmed(id) && this.fieldAllowed(id)) {
                result.add(new FieldImpl(id));
            }
        }
        // Persisted ids replace the defaults only if at least one survives the blank and
        // fieldAllowed checks; otherwise the defaults set above stay.
        if (!result.isEmpty()) {
            this.fields = result.toImmutable();
        }
    }
    
    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // Writes one list entry per field, in list order, each holding only the field id, so
        // initializeAsWidgetParameter can read the list back.
        RichPageParameterListPersistor listPersistor = persistor.list();
        for (FieldImpl field : this.fields) {
            RichPageParametersPersistor childParameters = listPersistor.add().childParameters();
            childParameters.add(PARAMETER_ID).string(field.id());
        }
    }
    
    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }
    
    @NotNull
    @Override
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is built once; later calls reuse it and ignore the new context and callback.
        if (this.editor == null) {
            this.editor = new FieldsParameterEditor(this, context, callback);
        }
        return this.editor.getUiProxy();
    }
    
    @NotNull
    public FieldsParameterImpl setByIds(@Nullable String... ids) {
        // Null or no ids means a reset: setDefaultFields calls back into this method with a
        // non-empty default array, so it lands in the else branch and does not recurse again.
        if ((ids == null) || (ids.length == 0)) {
            this.setDefaultFields();
            this.inheritedParameterProvider.breakInheritance();
            if (this.editor != null) {
                this.editor.loadDetails();
            }
        } else {
            StrictList<FieldImpl> result = new StrictListImpl<FieldImpl>();
            // Ids failing fieldAllowed are dropped; if every id is dropped the field list ends up
            // empty.
            for (String id : ids) {
                if (this.fieldAllowed(id)) {
                    result.add(new FieldImpl(id));
                }
            }
            this.fields = result.toImmutable();
        }
        return this;
    }
    
    public Scope scope() {
        // Returns a new global scope each time the scope is unset instead of storing it.
        return this.scope == null ? new ScopeFactoryImpl().global() : this.scope;
    }
    
    @NotNull
    public DataSetType type() {
        return this.type;
    }
	
	public @Nullable StructureEnum structure() {
		return this.structure;
	}
    
    @Nullable
    public ReadOnlyStrictCollection<String> allowedFields() {
        return this.allowedFields;
    }
    
    @Nullable
    public ReadOnlyStrictCollection<String> disallowedFields() {
        return this.disallowedFields;
    }
    
    public boolean fieldAllowed(@NotNull String fieldId) {
        // Example: with allowedFields [id, title], "status" fails; with disallowedFields [author],
        // "status" passes; with both lists set, passing either one is enough.
        return ((this.allowedFields == null) && (this.disallowedFields == null))
                || ((this.allowedFields != null) && this.allowedFields.contains(fieldId))
                || ((this.disallowedFields != null) && !this.disallowedFields.contains(fieldId));
    }
    
    @NotNull
    QueryScope createQueryScope() {
        // The false flag is passed as is; the query scope mirrors the current scope, type and
        // structure.
        return new QueryScope(this.scope(), this.type(), false, this.structure());
    }
    
    public boolean queryScopeEquals(@NotNull QueryScope queryScope) {
        // Structures are compared null-safely because either side may have no structure.
        return queryScope.scope().equals(this.scope()) && queryScope.type().equals(this.type()) 
				&& ObjectUtils.areEqual(queryScope.structure(), this.structure());
    }
    
    @Override
    public void setQueryScopeAndType(@NotNull QueryScope queryScope, @NotNull QueryType queryType) {
        // Both flags are computed before any field is overwritten, so setDefault compares the old
        // prototype and structure with the new ones; queryType is not used.
        boolean scopeChanged = !this.queryScopeEquals(queryScope);
        boolean setDefault = this.fields.isEmpty() || !this.type.prototype().equals(queryScope.type().prototype()) 
				|| !ObjectUtils.areEqual(this.structure, queryScope.structure());
        // Assigning type and structure before setDefaultFields makes the defaults follow the new
        // values: switching WorkItem to Document yields DOCUMENT_DEFAULT_FIELDS.
        if (scopeChanged) {
            this.scope = queryScope.scope();
            this.type = queryScope.type();
            this.structure = queryScope.structure();
        }
        if (setDefault) {
            this.setDefaultFields();
        } else if (scopeChanged) {
            StrictList<FieldImpl> result = new StrictListImpl<FieldImpl>();
            for (FieldImpl field : this.fields) {
                result.add(new FieldImpl(field.id()));
            }
            
            this.fields = result.toImmutable();
        }
        // The editor reloads only when something changed, so a repeat call with the same query
        // scope leaves it alone.
        if ((this.editor != null) && (scopeChanged || setDefault)) {
            this.editor.loadDetails();
        }
    }
    
    void setDefaultFields() {
        // Goes through setByIds, so default ids are also filtered by fieldAllowed.
        this.setByIds(getDefaultFields(this.type, this.structure));
    }
    
    @NotNull
    static String[] getDefaultFields(@NotNull DataSetType type, @Nullable StructureEnum structure) {
        if (structure != null) {
            return getStructureDefaultFields(structure);
        }
        PrototypeEnum prototype = type.prototype();
        // Prototypes without an entry here make this throw, and so does any caller that resets to
        // defaults.
        switch (prototype) {
            case WorkItem:
                return WORKITEM_DEFAULT_FIELDS;
            case Document:
                return DOCUMENT_DEFAULT_FIELDS;
            case RichPage:
                return RICHPAGE_DEFAULT_FIELDS;
            case Plan:
                return PLAN_DEFAULT_FIELDS;
            case TestRun:
                return TESTRUN_DEFAULT_FIELDS;
            default:
                throw new UnsupportedOperationException("Unsupported prototype: " + prototype);
        }
    }
    
    @NotNull
    private static String[] getStructureDefaultFields(@NotNull StructureEnum structure) {
        // TestRecord is the only structure with defaults; any other non-null structure throws.
        switch (structure) {
            case TestRecord:
                return TEST_RECORD_DEFAULT_FIELDS;
            default:
                throw new UnsupportedOperationException("Unsupported structure: " + structure);
        }
    }

    @NotNull
    @Override
    public ImmutableStrictList<Field> fields() {
        if (GWT.isClient()) {
            // On the client the stored FieldImpl list is returned through a raw cast, with no
            // column lookup.
            return (ImmutableStrictList<Field>) (ImmutableStrictList) this.fields;
        }
        // The server-only branch runs inside GwtIncompatibleHelper so that the @GwtIncompatible
        // column lookup stays out of client code.
        return new GwtIncompatibleHelper<Void, ImmutableStrictList<Field>>() {
            @NotNull
            @Override
            @GwtIncompatible
            public ImmutableStrictList<Field> runWithReturnNN() {
                return getParsedOnServer();
            }
        }.runWithReturnNN();
    }

    @NotNull
    @GwtIncompatible
    private ImmutableStrictList<Field> getParsedOnServer() {
        StrictListImpl<Field> result = new StrictListImpl<Field>();
        // Available columns are looked up for the current query scope, so they depend on the
        // scope, type and structure at the time of the call.
        FieldsRequestBase base = new FieldsRequestBase(this.createQueryScope());
        Map<String, JSTableColumn> availableColumns = base.getAvailableColumns();
        for (FieldImpl field : this.fields) {
            JSTableColumn availableColumn = availableColumns.get(field.id());
            // Each stored id keeps its position: a known and allowed id becomes a transformed
            // column, and any other id stays as its bare FieldImpl.
            if ((availableColumn != null) && this.fieldAllowed(field.id())) {
                result.add(FieldsDataProvider.transform(availableColumn));
            } else {
                result.add(field);
            }
        }
        return result.toImmutable();
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // This overwrites the parameter's own fields with the WorkItem defaults before persisting
        // them as the documented example.
        this.setByIds(WORKITEM_DEFAULT_FIELDS);
        this.persist(builder.variant(null, null));
    }

    @Override
    public void validate() {
    }

    @NotNull
    @Override
    public FieldsParameter.Setter set() {
        // Only widget parameters can be edited this way; the builder then writes straight into
        // this instance, not into a copy.
        this.checkIsWidgetParameter();
        return new FieldsParameterImpl.Builder(this);
    }

    public final static class Builder extends ParameterImplBase.Builder<FieldsParameterImpl, FieldsParameter, FieldsParameter.Builder> implements FieldsParameter.Builder {
        
        public Builder(@NotNull String label) {
            super(new FieldsParameterImpl(label));
        }
        
        public Builder(@NotNull FieldsParameterImpl parameter) {
            super(parameter);
        }

        @NotNull
        @Override
        public ScopeSelector<FieldsParameter.Builder> scope() {
            return new ScopeSelectorImpl<FieldsParameter.Builder>() {
                @NotNull
                @Override
                protected FieldsParameter.Builder selected(@NotNull ScopeImpl scope) {
                    // result is the parameter being built, so every selector below changes it in
                    // place and returns the builder for chaining.
                    result.scope = scope;
                    return Builder.this;
                }
            };
        }

        @NotNull
        @Override
        public PrototypeSelector<FieldsParameter.Builder> prototype() {
            return new PrototypeSelectorImpl<FieldsParameter.Builder>() {
                @NotNull
                @Override
                public FieldsParameter.Builder byEnum(@NotNull PrototypeEnum value) {
                    // Choosing a prototype drops any subtype and clears the structure, so defaults
                    // fall back to the prototype.
                    result.type = new DataSetType(value);
                    result.structure = null;
                    return Builder.this;
                }
            };
        }
		
        @NotNull
        @Override
        public StructureSelector<FieldsParameter.Builder> structure() {
			return new StructureSelectorImpl<FieldsParameter.Builder>(){
                @NotNull
                @Override
                public FieldsParameter.Builder byEnum(@NotNull StructureEnum value) {
                    // Sets the structure and keeps the current type, so the structure's defaults
                    // take over.
                    result.structure = value;
					return Builder.this;
                }
			};
        }
		
        @SuppressWarnings("null")
        @NotNull
        @Override
        public FieldsParameter.Builder subtype(@Nullable String value) {
            // Keeps the current prototype and replaces only the subtype; a null value is passed on
            // to DataSetType.
            result.type = new DataSetType(result.type.prototype(), value);
            return this;
        }

        @NotNull
        @Override
        public FieldsParameterImpl.Builder allowedFields(@Nullable Iterable<String> fields) {
            // Setting the allow list clears the deny list, so at most one filter applies after a
            // builder call; passing null removes both.
            result.allowedFields = (fields == null) ? null : new ImmutableStrictList<String>(fields);
            result.disallowedFields = null;
            return this;
        }

        @NotNull
        @Override
        public FieldsParameterImpl.Builder disallowedFields(@Nullable Iterable<String> fields) {
            result.disallowedFields = (fields == null) ? null : new ImmutableStrictList<String>(fields);
            result.allowedFields = null;
            return this;
        }

        @NotNull
        @Override
        public FieldsParameterImpl.Builder fields(@NotNull Iterable<String> fields) {
            // Unlike setByIds, ids given here are not checked with fieldAllowed or for blanks; on
            // the server getParsedOnServer still leaves non-allowed ids as bare fields.
            StrictList<FieldImpl> list = new StrictListImpl<FieldImpl>();
            for (String field : fields) {
                list.add(new FieldImpl(field));
            }
            result.fields = list.toImmutable();
            return this;
        }

    }

}
