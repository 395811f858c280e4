package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.DateParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Date parameter: either an absolute day or a shift in days relative to today. A relative value is
 * stored and put in the URL as the signed day count (e.g. "-30"), an absolute one as the date
 * (e.g. "2024-03-05").
 */
public class DateParameterImpl extends ParameterImplBase<DateParameterImpl, DateParameterEditor> implements DateParameter {

    /**
     * Builds a new parameter or, through set(), changes an existing one. relative and absolute go
     * through the parameter's setters, so each also stops inheritance and refreshes the UI.
     */
    public static final class Builder
            extends ParameterImplBase.Builder<DateParameterImpl, DateParameter, DateParameter.Builder>
            implements DateParameter.Builder {

        public Builder(@NotNull String label) {
            super(new DateParameterImpl(label));
        }

        /**
         * Wraps an existing parameter, so set() changes that instance in place.
         */
        private Builder(@NotNull DateParameterImpl parameter) {
            super(parameter);
        }

        @Override
        @NotNull
        public DateParameter.Builder relative(int days) {
            result.setRelative(days);
            return this;
        }

        @Override
        @NotNull
        public DateParameter.Builder absolute(@NotNull Date value) {
            result.setAbsolute(value);
            return this;
        }
    }

    /**
     * The value: exactly one of relativeShift and absoluteValue is set (absoluteValue may be
     * emptied by the editor while the user clears the input).
     */
    static final class Value implements IsSerializable, Serializable {

        @Nullable
        Integer relativeShift;

        @Nullable
        Date absoluteValue;

        /**
         * Empty value with neither part set. The factories and myClone start from it, and
         * serialization needs a no-argument constructor.
         */
        Value() {
        }

        static Value relative(int days) {
            Value result = new Value();
            result.relativeShift = days;
            return result;
        }

        static Value absolute(@NotNull Date date) {
            Value result = new Value();
            result.absoluteValue = date;
            return result;
        }

        void setRelative(int days) {
            relativeShift = days;
            absoluteValue = null;
        }

        void setAbsolute(@NotNull Date date) {
            absoluteValue = date;
            relativeShift = null;
        }

        boolean isRelativeDate() {
            return relativeShift != null;
        }

        /**
         * True whenever no shift is set, even when absoluteValue is null too.
         */
        boolean isAbsoluteDate() {
            return relativeShift == null;
        }

        @NotNull
        Value myClone() {
            Value result = new Value();
            result.relativeShift = relativeShift;
            // Date is mutable, so the copy gets its own instance. Changing one copy's date leaves
            // the other unchanged.
            result.absoluteValue = absoluteValue == null ? null : new Date(absoluteValue.getTime());
            return result;
        }

        @NotNull
        @Override
        public String toString() {
            // Gives "-30" for a shift of minus thirty days and "2024-03-05" for a date, the two
            // forms that parse reads back.
            return relativeShift != null ? String.valueOf(relativeShift) : JSSharedUtil.formatDateOnly(absoluteValue);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Value)) {
                return false;
            }
            Value other = (Value) obj;
            return ObjectUtils.areEqual(relativeShift, other.relativeShift) && ObjectUtils.areEqual(absoluteValue, other.absoluteValue);
        }

        @Override
        public int hashCode() {
            // Hashes the part that decides equality, so equal values hash alike.
            return relativeShift != null ? relativeShift.hashCode() : (absoluteValue == null ? 0 : absoluteValue.hashCode());
        }
    }

    /**
     * Starts as a shift of 0, that is, today.
     */
    @NotNull
    Value value = Value.relative(0);

    /**
     * Default of a page parameter; the value goes to the URL only when it differs from this.
     */
    @Nullable
    private Value pageParameterDefaultValue;

    public DateParameterImpl(@NotNull String label) {
        super(label);
    }

    public DateParameterImpl() {
    }

    /**
     * Replaces the whole value instead of editing it, so clones taken earlier stay unchanged.
     */
    @NotNull
    public DateParameterImpl setRelative(int days) {
        value = Value.relative(days);
        inheritedParameterProvider.breakInheritance();
        updateUi();
        return this;
    }

    @NotNull
    public DateParameterImpl setAbsolute(@NotNull Date date) {
        value = Value.absolute(date);
        inheritedParameterProvider.breakInheritance();
        updateUi();
        return this;
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Date;
    }

    @Override
    @NotNull
    protected DateParameterImpl createNewInstance() {
        return new DateParameterImpl(label);
    }

    @Override
    protected void copyValuesFrom(@NotNull DateParameterImpl other) {
        super.copyValuesFrom(other);
        // The value is cloned so that edits to this copy's value do not reach the other. The
        // default is shared, because this class only ever replaces it.
        value = other.value.myClone();
        pageParameterDefaultValue = other.pageParameterDefaultValue;
    }

    @Override
    @NotNull
    public Date value() {
        if (value.relativeShift != null) {
            // Counts the shift from today with the time cut off: -30 gives the day thirty days
            // before today.
            return ObjectUtils.notNull(new JSDate().addDays(value.relativeShift).getDateOnly());
        }
        // An absolute value cleared in the editor reads as today.
        return value.absoluteValue != null ? value.absoluteValue : ObjectUtils.notNull(new JSDate().getDateOnly());
    }

    @Override
    public boolean isRelative() {
        return value.isRelativeDate();
    }

    @Override
    @NotNull
    public DateParameter.Setter set() {
        checkIsWidgetParameter();
        // The setter wraps this instance, so its changes apply here.
        return new Builder(this);
    }

    // PERSIST

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // When the inherited provider handles persisting, nothing more is written here.
        if (inheritedParameterProvider.persist(persistor)) {
            return;
        }
        // The shift is written as an integer and the date as date only. getValueFromInitializer
        // reads them back in the same order.
        if (value.relativeShift != null) {
            persistor.integer(value.relativeShift);
        } else {
            persistor.dateOnly(value.absoluteValue);
        }
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Documentation sample: a date 30 days back, persisted into a variant with no name or
        // description.
        value = Value.relative(-30);
        // Leaves the parameter holding this sample value afterwards.
        persist(builder.variant(null, null));
    }

    // INITIALIZE

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        if (isWidgetParameter) {
            inheritedParameterProvider.initialize(initializer);
            DateParameterImpl inheritedParameter = inheritedParameterProvider.inheritedParameter();
            if (inheritedParameter != null) {
                // Cloned so that later edits never change the inherited parameter's value.
                value = inheritedParameter.value.myClone();
            } else {
                Value stored = getValueFromInitializer(initializer);
                // Nothing stored keeps the value already set, for example by the builder.
                if (stored != null) {
                    value = stored;
                }
            }
        } else {
            // Page parameter: the stored default, or else the current value, becomes the default
            // that getUrlParameters compares against.
            pageParameterDefaultValue = getValueFromInitializer(initializer);
            if (pageParameterDefaultValue == null) {
                pageParameterDefaultValue = value;
            }
            String urlParameter = initializer.getUrlParameter();
            Value urlValue = urlParameter != null ? parse(urlParameter) : null;
            // A readable URL value wins over the default. Cloning keeps the default intact when
            // value is edited later.
            value = (urlValue != null ? urlValue : pageParameterDefaultValue).myClone();
        }
    }

    @Nullable
    private static Value getValueFromInitializer(@NotNull RichPageParameterInitializer initializer) {
        // Integer first: a stored shift takes precedence over a stored date.
        Integer relativeShift = initializer.getInteger();
        if (relativeShift != null) {
            return Value.relative(relativeShift);
        }
        Date date = initializer.getDateOnly();
        return date != null ? Value.absolute(date) : null;
    }

    /**
     * Reads "-30" as a relative shift and "2024-03-05" as an absolute date; anything else gives
     * null.
     */
    @Nullable
    private static Value parse(@NotNull String text) {
        String trimmed = text.trim();
        try {
            // Any text that Integer.parseInt accepts becomes a shift before a date is tried.
            return Value.relative(Integer.parseInt(trimmed));
        } catch (NumberFormatException e) {
            // not a shift, maybe a date
        }
        JSDateOnly parsed = JSDateOnly.parseDate(trimmed);
        // Text that is neither gives null, and initialize then falls back to the default.
        return parsed != null ? Value.absolute(parsed.getDateOnly()) : null;
    }

    // EDITOR

    @NotNull
    @Override
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // Created once and reused, so later calls return the same editor's UI.
        if (editor == null) {
            editor = new DateParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public void validate() {
        if (editor != null) {
            editor.validate();
        }
    }

    // URL

    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        StrictMap<String, String> result = new StrictMapImpl<>();
        // When an editor exists, it is validated before the value is read.
        validate();
        // Only a value that differs from the default goes to the URL. With a default of -30, a
        // value of -30 adds nothing and -7 adds "-7". A shift of 0 and today's absolute date count
        // as different.
        if (!ObjectUtils.areEqual(value, pageParameterDefaultValue)) {
            // Empty key: the caller qualifies it with the parameter's own name.
            result.put("", value.toString());
        }
        return result;
    }

    // VALUE

    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        parentBuilder.text(JSSharedUtil.formatDateOnly(value()));
    }

    /**
     * The day as a Lucene date term, e.g. 20240305.
     */
    @Override
    @NotNull
    public String toLucene() {
        return JSSharedUtil.formatDateOnly(value()).replace("-", "");
    }

    @Override
    @NotNull
    public String toSql() {
        // The date is formatted like 2024-03-05, then escaped for SQL.
        return escapeForSql(JSSharedUtil.formatDateOnly(value()));
    }

    void setIsDependencySource(boolean value) {
        isDependencySource = value;
    }

    void setIsDependencyTarget(boolean value) {
        isDependencyTarget = value;
    }
}
