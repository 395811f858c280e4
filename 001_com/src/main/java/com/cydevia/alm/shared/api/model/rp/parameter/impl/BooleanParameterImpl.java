/*
 * Holds a boolean rich-page parameter as a nullable Boolean. value() resolves null to the page
 * parameter default and, failing that, to false. setValue stores the value, breaks inheritance and
 * refreshes the editor if one exists. The Setter from set() writes only the field. Persisting
 * writes either the inherited reference or the resolved boolean. The string, Lucene and SQL forms
 * are all Boolean.toString of the resolved value. Values arrive from an initializer or from a URL
 * parameter.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "unchecked" })
public class BooleanParameterImpl extends SimpleParameterImplBase<Boolean, BooleanParameterImpl, BooleanParameterEditor> implements
        BooleanParameter {

    public static final String INPUT_DEBUG_ID = "cydevia-StringParameterImpl-input";

    // value(...) goes through setValue, so a built parameter starts with an explicit value and
    // with inheritance broken.
    static final class Builder
            extends ParameterImplBase.Builder<BooleanParameterImpl, BooleanParameter, BooleanParameter.Builder>
            implements BooleanParameter.Builder {

        @SuppressWarnings("nls")
        protected Builder(@NotNull String label) {
            super(new BooleanParameterImpl(label));
        }

        @Override
        @NotNull
        public BooleanParameterImpl.Builder value(boolean value) {
            result.setValue(value);
            return this;
        }
    }

    public BooleanParameterImpl(@NotNull String label) {
        super(label);
    }

    protected BooleanParameterImpl() {
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Boolean;
    }

    @Override
    @NotNull
    protected BooleanParameterEditor createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        return new BooleanParameterEditor(this, context, callback);
    }

    @Override
    public boolean value() {
        // Resolution order: the stored value, then the page parameter default, then false. For
        // example, a null value with a default of TRUE gives true, and null for both gives false.
        if (value != null) {
            return value.booleanValue();
        }
        return pageParameterDefaultValue != null ? pageParameterDefaultValue.booleanValue() : false;
    }

    @NotNull
    public BooleanParameter setValue(boolean value) {
        this.value = Boolean.valueOf(value);
        // Any explicit assignment through this method detaches the parameter from an inherited
        // value.
        inheritedParameterProvider.breakInheritance();
        // editor stays null until an editor has been created, and refreshing keeps the toggles in
        // step when the value is set from code.
        if (editor != null) {
            editor.updateUi();
        }
        return this;
    }

    @Override
    @NotNull
    protected BooleanParameterImpl createNewInstance() {
        // Carries over only the label, not the value.
        return new BooleanParameterImpl(label);
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // If the inheritance provider reports that it persisted the parameter, no boolean is
        // written. Otherwise the resolved value is written, so a null stored value is saved as the
        // default or false.
        if (!inheritedParameterProvider.persist(persistor)) {
            persistor.bool(value());
        }
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Overwrites the stored value with true so the documented example shows true.
        value = Boolean.valueOf(true);
        persist(builder.variant(null, null));
    }

    @Override
    @Nullable
    protected Boolean getValueFromInitializer(@NotNull RichPageParameterInitializer initializer) {
        return initializer.getBool();
    }

    @Override
    @Nullable
    protected Boolean getValueFromUrl(@NotNull RichPageParameterInitializer initializer) {
        String urlParameter = initializer.getUrlParameter();
        // Only the exact string "true" gives TRUE, so "TRUE", "1" or "" all give FALSE. A missing
        // URL parameter gives null.
        return urlParameter != null ? Boolean.valueOf("true".equals(urlParameter)) : null;
    }

    @Override
    @NotNull
    protected String valueToString() {
        return Boolean.toString(value());
    }

    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        // Renders the localized label instead of the raw boolean.
        parentBuilder.text(BooleanParameterEditor.getBooleanLabel(context.sharedContext(), value()));
    }

    @Override
    @NotNull
    public String toLucene() {
        // Emits "true" or "false" from the resolved value.
        return valueToString();
    }

    @Override
    @NotNull
    public String toSql() {
        return valueToString();
    }

    @Override
    @NotNull
    public Setter set() {
        // Precondition: the parameter must be a widget parameter before a Setter is handed out.
        checkIsWidgetParameter();
        return new Setter() {
            @Override
            @NotNull
            public Setter value(boolean value) {
                // Unlike setValue, this writes only the field: it neither breaks inheritance nor
                // refreshes the editor.
                BooleanParameterImpl.this.value = Boolean.valueOf(value);
                return this;
            }
        };
    }
}
