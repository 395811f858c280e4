/*
 * String-valued parameter that fills in what the base class leaves open: reading from the
 * initializer and the URL, persistence, text rendering and Lucene and SQL escaping, plus creation
 * of a StringParameterEditor. It can inherit from another string parameter, or from a
 * single-choice custom enum whose single name becomes its value. The nested Builder sets the
 * initial value through setValue, while set() writes the field directly and only works on widget
 * parameters.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringParameterImpl<T extends StringParameterImpl, E extends StringParameterEditor> extends SimpleParameterImplBase<String, T, E> implements StringParameter {

    /**
     * Shared with StringParameterEditor, which applies it to its input.
     */
    public static final String INPUT_DEBUG_ID = "cydevia-StringParameterImpl-input";

    static final class Builder extends ParameterImplBase.Builder<StringParameterImpl, StringParameter, StringParameter.Builder> implements StringParameter.Builder {
        protected Builder(@NotNull String label) {
            super(new StringParameterImpl(label));
        }

        @NotNull
        @Override
        public StringParameterImpl.Builder value(@Nullable String value) {
            result.setValue(value);
            return this;
        }

    }

    public StringParameterImpl(@NotNull String label) {
        super(label);
    }

    protected StringParameterImpl() {
    }

    // GENERAL

    @NotNull
    @Override
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.String;
    }

    @NotNull
    @Override
    protected E createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        return (E) new StringParameterEditor<>(this, context, callback);
    }

    @Nullable
    @Override
    public String value() {
        return value;
    }

    @NotNull
    @Override
    protected T createNewInstance() {
        return (T) new StringParameterImpl<>(label);
    }

    // PERSISTENCE

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // When the inheritance provider reports that it persisted something, the literal value is
        // not written.
        if (!inheritedParameterProvider.persist(persistor)) {
            persistor.string(value);
        }
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // A placeholder value is stored so the documented variant shows where the string goes;
        // this replaces the current value.
        value = "[value]";
        persist(builder.variant(null, null));
    }

    // INITIALIZE

    @Nullable
    @Override
    protected String getValueFromInitializer(@NotNull RichPageParameterInitializer initializer) {
        return initializer.getString();
    }

    // URL

    @Nullable
    @Override
    protected String getValueFromUrl(@NotNull RichPageParameterInitializer initializer) {
        return initializer.getUrlParameter();
    }

    // VALUE

    @NotNull
    @Override
    protected String valueToString() {
        // Null renders as empty text, so URL and HTML output never contain the word null.
        return (value != null) ? value : "";
    }

    // QUERY

    @NotNull
    @Override
    public String toLucene() {
        // Null, empty or whitespace-only text matches anything through LUCENE_ANY; any other text
        // is escaped for Lucene. Example: "  " gives LUCENE_ANY.
        return StringUtils.isEmptyTrimmed(value) ? LUCENE_ANY : LuceneQueryPart.escape(value);
    }

    @NotNull
    @Override
    public String toSql() {
        return escapeForSql(value);
    }

    // STRING PARAMETER

    @Override
    @NotNull
    public StringParameter.Setter set() {
        // Allowed only on widget parameters; the setter assigns the field directly, so unlike
        // setValue it neither breaks inheritance nor refreshes the editor.
        checkIsWidgetParameter();
        return new StringParameter.Setter() {
            @NotNull
            @Override
            public StringParameter.Setter value(@Nullable String value) {
                StringParameterImpl.this.value = value;
                return this;
            }
        };
    }

    // INHERITANCE

    @Override
    public boolean canBeInheritedFrom(@NotNull RichPageParameter otherParameter) {
        if (otherParameter instanceof CustomEnumParameter) {
            // Only single-value enums qualify, because a string can hold only one name; other
            // types fall back to the base rule.
            return !((CustomEnumParameter) otherParameter).allowMultipleValues();
        } else {
            return super.canBeInheritedFrom(otherParameter);
        }
    }

    @Nullable
    @Override
    protected String getValueFromInheritedParameter(@NotNull RichPageParameterInternal inheritedParameter) {
        if (inheritedParameter instanceof  StringParameter) {
            return ((StringParameterImpl) inheritedParameter).value();
        } else if (inheritedParameter instanceof CustomEnumParameter) {
            // An enum source contributes its single selected name; an unsupported type yields
            // null, and that null then becomes the value.
            return ((CustomEnumParameter) inheritedParameter).singleName();
        } else {
            return null;
        }
    }
}
