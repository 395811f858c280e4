/*
 * Holds an enumeration parameter's value, which is a nullable list of string ids, together with
 * flags that allow an empty value and multiple values. It turns that value into Lucene and SQL
 * fragments, URL parameters and persisted child parameters. Values come in through setValues and
 * setSingleValue, which break inheritance and refresh the editor, or through the two initialize
 * methods, which read from the inheritance provider, stored children or the URL. When multiple
 * values are not allowed, the reading and trimming paths keep only the first value, while
 * setValues throws instead. A null list and an empty list both count as having no value.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractEnumParameterImpl<T extends AbstractEnumParameterImpl, E extends AbstractEnumParameterEditor> extends ParameterImplBase<T, E> {
    /**
     * The comma joins values when building URL parameters, and parseUrl splits on it.
     */
    private static final String SEPARATOR = ",";

    protected static final String keyAllowNoValue = "allowNoValue";
    protected static final String keyAllowMultipleValues = "allowMultipleValues";
    protected static final String keyValues = "values";

    protected boolean allowNoValue;
    protected boolean allowMultipleValues;
    protected StrictList<String> values;
    protected StrictList<String> pageParameterDefaultValue;

    public AbstractEnumParameterImpl(@NotNull final String label) {
        super(label);
    }

    public AbstractEnumParameterImpl() {
    }

    protected void setAllowMultipleValues(final boolean allowMultipleValues) {
        this.allowMultipleValues = allowMultipleValues;
        // Turning multi-value off keeps only the first value, so [a, b] becomes [a]. Because this
        // goes through setSingleValue, it also breaks inheritance and refreshes the editor.
        if (!allowMultipleValues && values != null && values.size() > 1) {
            setSingleValue(values.get(0));
        }
    }

    protected boolean getAllowMultipleValues() {
        return this.allowMultipleValues;
    }

    /**
     * Set single value for this parameter.
     */
    @NotNull
    public T setSingleValue(@Nullable final String value) {
        // A null, empty or whitespace-only value clears the parameter to null instead of storing a
        // blank id.
        return setValues(StringUtils.isEmptyTrimmed(value) ? null : new StrictListImpl<String>(value));
    }

    /**
     * Set value(s) for this parameter.
     */
    @NotNull
    public T setValues(@Nullable final Iterable<String> values) {
        // No values are stored as null, not as an empty list. Note that an iterable with no
        // elements is detected by asking for a fresh iterator.
        if (values == null || !values.iterator().hasNext()) {
            this.values = null;
        } else {
            final StrictListImpl<String> valuesList = new StrictListImpl<String>(values);
            // The check runs before the field is assigned, so a rejected list leaves the previous
            // values in place.
            checkMultipleValues(valuesList);
            this.values = valuesList;
        }
        // Any explicit set, including clearing, detaches the parameter from its inherited value.
        inheritedParameterProvider.breakInheritance();
        if (editor != null) {
            ((AbstractEnumParameterEditor) editor).updateUi();
        }
        return (T) this;
    }

    void checkMultipleValues(final @Nullable StrictList<String> values) {
        if (!this.allowMultipleValues && values != null && values.size() > 1) {
            throw new IllegalArgumentException("Multiple values are not supported for this parameter.");
        }
    }

    @NotNull
    public String toLucene() {
        if (isEmptyValue()) {
            return LUCENE_ANY;
        }

        final StringBuilder result = new StringBuilder();
        boolean isFirst = true;
        for (final String value : this.values) {
            // Blank entries are skipped. If every entry is blank, the empty builder below falls
            // back to LUCENE_ANY.
            if (StringUtils.isEmptyTrimmed(value)) {
                continue;
            }

            if (!isFirst) {
                result.append(" ");
            }
            result.append(LuceneQueryPart.escape(value));
            isFirst = false;
        }

        if (result.length() == 0) {
            return LUCENE_ANY;
        }

        // Escaped values are separated by spaces inside parentheses. For example, [a, b] gives "(a
        // b)".
        return "(" + result.toString() + ")";
    }

    @NotNull
    public String toSql() {
        if (isEmptyValue()) {
            // An empty value still produces a parenthesised list, which holds one empty string
            // literal.
            return "('')";
        }

        final StringBuilder result = new StringBuilder();

        result.append('(');
        boolean isFirst = true;
        for (final String value : this.values) {
            if (!isFirst) {
                result.append(", ");
            }
            // For example, [a, b] gives "('a', 'b')". Unlike toLucene, blank entries are kept
            // here.
            result.append("'").append(escapeForSql(value)).append("'");
            isFirst = false;
        }
        result.append(')');

        return result.toString();
    }

    boolean isEmptyValue() {
        return values == null || values.isEmpty();
    }

    @Override
    protected void copyValuesFrom(@NotNull T other) {
        super.copyValuesFrom(other);
        this.allowMultipleValues = other.allowMultipleValues;
        this.values = other.values != null ? new StrictListImpl<String>(other.values) : null;
        this.allowNoValue = other.allowNoValue;
    }

    @NotNull
    protected RichPageParametersPersistor persistVaues(@NotNull final RichPageParameterPersistor persistor) {
        final RichPageParametersPersistor childParameters = persistor.childParameters();
        if (!isEmptyValue()) {
            // Values are written as a list under the "values" key. Without multi-value only the
            // first entry is written, and when there is no value the key is left out entirely.
            final RichPageParameterListPersistor parameterPersistor = childParameters.add(keyValues).list();
            for (final String current : values) {
                parameterPersistor.add().string(current);
                if (!allowMultipleValues) {
                    break;
                }
            }
        }
        return childParameters;
    }

    @Override
    public void persist(@NotNull final RichPageParameterPersistor persistor) {
        // When the provider has persisted the inheritance, the parameter's own values are not
        // written.
        if (inheritedParameterProvider.persist(persistor)) {
            return;
        }

        persistVaues(persistor);
    }

    protected void initializeAsWidgetParameter(final @NotNull RichPageParameterInitializer initializer) {
        inheritedParameterProvider.initialize(initializer);
        final T inheritedParameter = (T) inheritedParameterProvider.inheritedParameter();
        // Inherited values win over stored ones and are cut down to the first entry when
        // multi-value is off. The stored "values" child is read only when nothing is inherited.
        if (inheritedParameter != null) {
            values = inheritedParameter.values;
            if (!allowMultipleValues && values != null && values.size() > 1) {
                values = new StrictListImpl<String>(values.get(0));
            }
        } else {
            final StrictList<String> valueFromInitializer = readValue(initializer.getChildParameters().get(keyValues));
            // An empty read leaves the values that were already there untouched.
            if (!valueFromInitializer.isEmpty()) {
                values = valueFromInitializer;
            }
        }
    }

    @NotNull
    protected StrictList<String> readValue(final @NotNull RichPageParameterInitializer richPageParameterInitializer) {
        final StrictList<String> result = new StrictListImpl<String>();
        for (final RichPageParameterInitializer currentInitializer : richPageParameterInitializer.getList()) {
            final String currentValue = currentInitializer.getString();
            if (StringUtils.isEmptyTrimmed(currentValue)) {
                continue;
            }
            result.add(ObjectUtils.notNull(currentValue));
            if (!allowMultipleValues) {
                break;
            }
        }
        return result;
    }

    @Override
    @NotNull
    public StrictMap<String, String> getUrlParameters() {
        final StrictMap<String, String> result = new StrictMapImpl<String, String>();
        validate();

        // A URL entry, under the empty key, is produced only when the current values differ from
        // the page default. For example, values [a, b] against default [a] give "a,b", and null
        // values give an empty string.
        if (!ObjectUtils.areEqual(values, this.pageParameterDefaultValue)) {
            result.put("", values != null ? StringUtils.join(values, SEPARATOR) : "");
        }
        return result;
    }

    protected void initializePageParameterValue(@NotNull final RichPageParameterInitializer initializer) {
        final RichPageParametersInitializer childParameters = initializer.getChildParameters();

        // The default comes from the stored values. If none are stored, it falls back to the
        // values already on the parameter.
        pageParameterDefaultValue = readValue(childParameters.get(keyValues));
        if (pageParameterDefaultValue.isEmpty()) {
            pageParameterDefaultValue = values;
        }

        final String urlParameter = initializer.getUrlParameter();
        // A URL parameter overrides the default, even when it is an empty string. An empty string
        // parses to an empty list, which counts as no value.
        if (urlParameter != null) {
            values = parseUrl(urlParameter);
        } else {
            values = pageParameterDefaultValue;
        }
    }

    @NotNull
    private StrictList<String> parseUrl(@NotNull final String urlParameter) {
        final StrictList<String> result = new StrictListImpl<String>();
        // Empty and whitespace-only pieces are dropped, while kept pieces are not trimmed, so "a,,
        // b" gives [a, " b"]. The multi-value flag is not applied here.
        for (final String current : urlParameter.split(SEPARATOR)) {
            if (!StringUtils.isEmptyTrimmed(current)) {
                result.add(current);
            }
        }

        return result;
    }
}
