/*
 * Models a rich page parameter whose value is one or more options of an enumeration. The
 * enumeration is held as a reference made of an id, an optional subtype and a scope. `initialize`
 * restores the reference, flags and values from persisted child parameters, and `persist` writes
 * them back under the same keys. At render time `values()` resolves the stored option ids through
 * `EnumParameterValuesResolver` in the rendering transaction. When an inherited parameter exists,
 * `getEnumerationReference` answers from it and `persist` hands off to the inheritance provider.
 * The editor widget is created once on first request and then reused.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.VelocityQueryRenderer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumParameterImpl
        extends AbstractEnumParameterImpl<EnumParameterImpl, EnumParameterEditor>
        implements EnumParameter {

    /**
     * These keys are shared by `initializeAsPageParameter` and `persist`, so a renamed key must
     * change in both places or persisted parameters stop reading back.
     */
    private static final String keyEnumId = "enumId";
    private static final String keyScope = "scope";
    private static final String keyLoadForAllTypes = "loadForAllTypes";

    /**
     * Default reference: enum id "severity", no subtype, global scope. A page parameter replaces
     * it during initialization, and a missing persisted id falls back to this default's id.
     */
    @NotNull
    EnumerationReference enumerationReference = new EnumerationReference("severity", null, new ScopeFactoryImpl().global());
    /**
     * Only meaningful without a subtype. A subtype forces it to false on initialize, and `persist`
     * writes it only when the subtype is null.
     */
    boolean loadForAllTypes = true;
    /**
     * True when no explicit scope path was persisted. The reference then carries `currentScope`,
     * `getSelectedScope` returns null, and `persist` omits the scope key.
     */
    boolean currentScopeIsUsed = true;
    /**
     * Taken from the initializer on every `initialize` and used as the fallback scope for page
     * parameters.
     */
    Scope currentScope;

    public EnumParameterImpl(@NotNull final String label) {
        super(label);
    }

    public EnumParameterImpl() {
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Enumeration;
    }

    @Nullable
    Scope getSelectedScope() {
        // A null result means the enumeration follows the current scope rather than an explicitly
        // chosen one.
        return currentScopeIsUsed ? null : enumerationReference.scope();
    }

    @Override
    @NotNull
    public SharedWidget getEditorWidget(@NotNull final UiContext context, @NotNull final ParameterEditorCallback callback) {
        // The first call creates the editor; later calls return the same editor's proxy, even if
        // they pass a different context or callback.
        if (editor == null) {
            editor = new EnumParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public void validate() {
        // Validation is skipped while a parameter is inherited, and also before any editor has
        // been created.
        if (!inheritedParameterProvider.inheritanceExists() && editor != null) {
            editor.validate();
        }
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // This must be stored before the page branch runs, because
        // `initializeScopeForPageParameter` reads `currentScope` as its fallback.
        currentScope = initializer.getScope();
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            initializeAsPageParameter(initializer);
        }
    }

    @NotNull
    EnumerationReference getEnumerationReference() {
        // An inherited parameter's reference takes precedence over this instance's own field.
        final EnumParameterImpl inheritedParameter = inheritedParameterProvider.inheritedParameter();
        if (inheritedParameter != null) {
            return inheritedParameter.enumerationReference;
        }
        return enumerationReference;
    }

    void setEnumerationReference(@NotNull final EnumerationReference enumerationReference) {
        this.enumerationReference = enumerationReference;
    }

    @NotNull
    SharedEnumOptionsRequest createRequest() {
        // The request is built from this instance's own reference field, not from
        // `getEnumerationReference`, together with the current values and the `loadForAllTypes`
        // flag.
        return new SharedEnumOptionsRequest(enumerationReference, loadForAllTypes, values);
    }

    /**
     * A null request is never compatible. Otherwise the check is delegated to the request, using
     * this instance's own reference and flag.
     */
    boolean isCompatible(@Nullable final SharedEnumOptionsRequest request) {
        if (request != null) {
            if (request.isCompatible(enumerationReference, loadForAllTypes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each persisted key that is absent or null leaves the corresponding field at its current
     * value.
     */
    private void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) {
        final RichPageParametersInitializer childParameters = initializer.getChildParameters();

        // allow multiple
        final Boolean persistedAllowMultipleValues = childParameters.get("allowMultipleValues").getBool();
        if (persistedAllowMultipleValues != null) {
            allowMultipleValues = persistedAllowMultipleValues;
        }

        initializePageParameterValue(initializer);

        // enumReference
        String subtype = StringUtils.getNullOrNotEmptyTrimmed(childParameters.get("subtype").getString());
        Scope scope = initializeScopeForPageParameter(childParameters);

        String enumId = childParameters.get(keyEnumId).getString();
        // A missing id keeps the previous id; on a fresh instance that is "severity".
        if (enumId == null) {
            enumId = this.enumerationReference.id();
        }
        // The reference is replaced as a whole, so the subtype and scope always come from this
        // initialization and not from earlier state.
        this.enumerationReference = new EnumerationReference(enumId, subtype, scope);

        // allow no value
        final Boolean persistedAllowNoValue = childParameters.get("allowNoValue").getBool();
        if (persistedAllowNoValue != null) {
            allowNoValue = persistedAllowNoValue;
        }

        // load for all types
        if (subtype != null) {
            // A subtype always sets this to false, ignoring any persisted flag.
            loadForAllTypes = false;
        } else {
            final Boolean persistedLoadForAllTypes = childParameters.get(keyLoadForAllTypes).getBool();
            if (persistedLoadForAllTypes != null) {
                loadForAllTypes = persistedLoadForAllTypes;
            }
        }
    }

    @NotNull
    private Scope initializeScopeForPageParameter(@NotNull RichPageParametersInitializer childParameters) {
        final String scopePath = childParameters.get(keyScope).getString();
        // A persisted path that is empty after trimming means the current scope is used; any other
        // path is parsed into an explicit scope below.
        currentScopeIsUsed = StringUtils.isEmptyTrimmed(scopePath);
        Scope scope = this.currentScope;
        if (!currentScopeIsUsed) {
            scope = new ScopeFactoryImpl().fromPath(scopePath);
        }
        return scope;
    }

    @Override
    public void persist(@NotNull final RichPageParameterPersistor persistor) {
        // When the inheritance provider handles persistence, nothing of this parameter's own state
        // is written.
        if (inheritedParameterProvider.persist(persistor)) {
            return;
        }

        // Values are written for both widget and page parameters. The enumeration definition and
        // flags that follow are written only for page parameters.
        final RichPageParametersPersistor childParameters = persistVaues(persistor);

        if (!this.isWidgetParameter) {
            childParameters.add(keyEnumId).string(enumerationReference.id());

            // The subtype is read through `getEnumerationReference`, whereas the id above and the
            // scope below come from the own field.
            final String subtype = getEnumerationReference().type();
            if (subtype != null) {
                childParameters.add("subtype").string(subtype);
            }
            if (!currentScopeIsUsed) {
                // The scope path is written only when chosen explicitly, so a parameter restored
                // in another context follows that context's scope.
                childParameters.add(keyScope).string(enumerationReference.scope().path());
            }
            childParameters.add("allowNoValue").bool(allowNoValue);
            childParameters.add("allowMultipleValues").bool(allowMultipleValues);
            if (subtype == null) {
                childParameters.add(keyLoadForAllTypes).bool(loadForAllTypes);
            }
        }
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // This mutates the instance to produce two variants. The first is a widget variant with
        // two placeholder values. The second is a page variant with an explicit project scope so
        // the scope key is emitted. The changed state remains afterwards.
        allowMultipleValues = true;
        isWidgetParameter = true;
        values = new StrictListImpl<>("[value1]", "[value2]");
        persist(builder.variant("As Widget Parameter", true));

        isWidgetParameter = false;
        // Forcing an explicit scope makes `persist` include the scope key in the documented page
        // variant.
        currentScopeIsUsed = false;
        enumerationReference = new EnumerationReference("[severity]", null, new ScopeFactoryImpl().project("[project id]"));
        persist(builder.variant("As Page Parameter", false));
    }

    @Override
    @NotNull
    public StrictList<EnumOption> values() {
        // Without a rendering context there is no transaction to resolve against, so the result is
        // an empty list.
        if (renderingContext != null) {
            final EnumParameterValuesResolver resolver = new EnumParameterValuesResolver(this, (InternalReadOnlyTransaction) renderingContext.transaction());
            return resolver.resolve();
        }

        return new StrictListImpl<>();
    }

    @Override
    @Nullable
    public EnumOption singleValue() {
        final StrictList<EnumOption> result = values();
        // Returns the first resolved option, or null when none resolve.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public void showParameterSetupDialog(@NotNull final UiContext context, @Nullable final SharedWidget parent, @NotNull final ParameterEditorCallback callback) {
        new EnumParameterSetupDialog(this, context, callback).show(parent);
    }

    @NotNull
    @Override
    protected EnumParameterImpl createNewInstance() {
        // Only the label is passed here; `copyValuesFrom` supplies the remaining state.
        return new EnumParameterImpl(label);
    }

    @Override
    protected void copyValuesFrom(@NotNull EnumParameterImpl other) {
        super.copyValuesFrom(other);
        // The reference object is shared with the source rather than rebuilt.
        this.enumerationReference = other.enumerationReference;
        this.loadForAllTypes = other.loadForAllTypes;
        this.currentScope = other.currentScope;
        this.currentScopeIsUsed = other.currentScopeIsUsed;
    }

    @Override
    public boolean canBeInheritedFrom(@NotNull RichPageParameter otherParameter) {
        if (otherParameter instanceof EnumParameterImpl) {
            EnumParameterImpl other = (EnumParameterImpl) otherParameter;
            // Inheritance is possible only between enum parameters whose references satisfy
            // `isSameObjectBasedEnum`; any other parameter type is rejected.
            return enumerationReference.isSameObjectBasedEnum(other.enumerationReference);
        }

        return false;
    }

    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        new EnumParameterRenderer(this).renderValue(context, parentBuilder);
    }

    @Override
    public String toString() {
        // When Velocity is rendering a query, placing this parameter in the template emits a
        // Lucene or SQL fragment instead of the debug text.
        if (VelocityQueryRenderer.isInLuceneQueryRendering()) {
            return this.toLucene();
        } else if (VelocityQueryRenderer.isInSqlQueryRendering()) {
            return this.toSql();
        } else {
            return "EnumParameterImpl: " + label() + ", " + values;
        }
    }

    @Override
    @NotNull
    public Setter set() {
        // Setters are available only for widget parameters.
        checkIsWidgetParameter();
        return new EnumParameterSetter(this);
    }

}
