/*
 * Shared logic for parameters holding one value of type V: how the value is initialized, edited,
 * encoded into the URL and rendered into queries. initialize() routes widget parameters through
 * inheritance and page parameters through a default with a URL override, and getUrlParameters
 * later compares the value with that default. The editor is created lazily in getEditorWidget and
 * kept in the editor field, which setValue and validate both use. toString gives a different
 * result while a Lucene or SQL query is being rendered.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.VelocityQueryRenderer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleParameterImplBase<V, T extends SimpleParameterImplBase, E extends SimpleParameterEditor> extends ParameterImplBase<T, E> {

    protected V value;

    /**
     * Set during page-parameter initialization and compared with value when URL parameters are
     * built.
     */
    @Nullable
    protected V pageParameterDefaultValue;

    protected SimpleParameterImplBase(@NotNull String label) {
        super(label);
    }

    protected SimpleParameterImplBase() {
    }

    @NotNull
    @Override
    public final SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is built on the first request and then reused, so later calls ignore the
        // context and callback they pass.
        if (editor == null) {
            editor = createEditor(context, callback);
        }
        return editor.getUiProxy();
    }

    @NotNull
    protected abstract E createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback);

    @NotNull
    public T setValue(@Nullable V value) {
        this.value = value;
        // Any explicit value detaches this parameter from an inherited one; the editor, if it
        // exists, is then refreshed so its widgets show the new value.
        inheritedParameterProvider.breakInheritance();
        if (editor != null) {
            editor.updateUi();
        }
        return (T) this;
    }

    @Override
    protected void copyValuesFrom(@NotNull T other) {
        super.copyValuesFrom(other);
        // Only value is copied here; pageParameterDefaultValue keeps whatever this instance
        // already had.
        this.value = (V) other.value;
    }

    // INITIALIZE

    @Override
    public final void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            initializeAsPageParameter(initializer);
        }
    }

    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) { // widget parameter
        // The provider is initialized first so that inheritedParameter() can resolve the link.
        inheritedParameterProvider.initialize(initializer);
        RichPageParameterInternal inheritedParameter = inheritedParameterProvider.inheritedParameter();
        if (inheritedParameter != null) {
            // The inherited value wins even when it is null; the initializer's value is used only
            // when it is non-null, so a value set earlier, for example by a builder, survives.
            value = getValueFromInheritedParameter(inheritedParameter);
        } else {
            V valueFromInitializer = getValueFromInitializer(initializer);
            if (valueFromInitializer != null) {
                value = valueFromInitializer;
            }
        }
    }

    @Nullable
    protected V getValueFromInheritedParameter(@NotNull RichPageParameterInternal inheritedParameter) {
        return (V) ((SimpleParameterImplBase) inheritedParameter).value;
    }

    @Nullable
    protected abstract V getValueFromInitializer(@NotNull RichPageParameterInitializer initializer);

    protected final void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) { // rich page parameter
        // Example: the initializer gives null and a builder had set "abc", so the default becomes
        // "abc"; a URL value "x" then makes value "x", and with no URL value it falls back to
        // "abc".
        pageParameterDefaultValue = getValueFromInitializer(initializer);
        if (pageParameterDefaultValue == null) {
            pageParameterDefaultValue = value;
        }
        V urlValue = getValueFromUrl(initializer);
        if (urlValue != null) {
            value = urlValue;
        } else {
            value = pageParameterDefaultValue;
        }
    }

    // URL

    @Nullable
    protected abstract V getValueFromUrl(@NotNull RichPageParameterInitializer initializer);

    @NotNull
    @Override
    public final StrictMap<String, String> getUrlParameters() {
        StrictMap<String, String> result = new StrictMapImpl<>();
        // Runs first so the editor can push its current input into value before the comparison.
        validate();
        // An entry is added only when value differs from the default, so a parameter left at its
        // default adds nothing to the URL.
        if (!ObjectUtils.areEqual(value, pageParameterDefaultValue)) {
            result.put("", valueToString());
        }
        return result;
    }

    // VALUE

    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        parentBuilder.text(valueToString());
    }

    @NotNull
    protected abstract String valueToString();

    // VALIDATE

    @Override
    public final void validate() {
        // Skipped while inheriting, so editor input cannot overwrite the inherited value; it does
        // nothing before the editor exists.
        if (!inheritedParameterProvider.inheritanceExists() && editor != null) {
            editor.validate();
        }
    }

    // QUERY

    @NotNull
    public abstract String toLucene();

    @NotNull
    public abstract String toSql();

    // TO_STRING

    @Override
    public final String toString() {
        // While a Lucene or SQL query is being rendered, the query form is returned so the
        // parameter can be embedded directly; otherwise a readable description is returned.
        if (VelocityQueryRenderer.isInLuceneQueryRendering()) {
            return toLucene();
        }
        if (VelocityQueryRenderer.isInSqlQueryRendering()) {
            return toSql();
        }
        return this.getClass().getSimpleName() + ": " + label() + ", " + value;
    }

}
