/*
 * Holds the value of a time-axis scale parameter: a ScaleType, which defaults to day, and an
 * integer baseDate, which starts at 1. It moves these two values between storage, documentation
 * and the editor. persistImpl writes both as child entries under fixed keys, and
 * initializeAsWidgetParameter reads them back, keeping the current values when an entry cannot be
 * used. The Builder sets the same fields when building a new parameter and, through set(), on an
 * existing one. The editor is created on first request and is given this instance, whose
 * package-visible fields it changes directly.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisScaleParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public class TimeAxisScaleParameterImpl extends ParameterImplBase<TimeAxisScaleParameterImpl, TimeAxisScaleParameterEditor> implements TimeAxisScaleParameter {

    /**
     * Each setter writes straight into the wrapped parameter held in result and returns this, so
     * calls can be chained.
     */
    public static final class Builder
            extends ParameterImplBase.Builder<TimeAxisScaleParameterImpl, TimeAxisScaleParameter, TimeAxisScaleParameter.Builder>
            implements TimeAxisScaleParameter.Builder {

        public Builder(@NotNull String label) {
            super(new TimeAxisScaleParameterImpl(label));
        }

        /**
         * Used by set() to wrap an existing parameter, so each builder call changes that live
         * instance.
         */
        private Builder(@NotNull TimeAxisScaleParameterImpl parameter) {
            super(parameter);
        }

        @Override
        @NotNull
        public TimeAxisScaleParameterImpl.Builder scaleDay() {
            result.scaleType = ScaleType.day;
            return this;
        }

        @Override
        @NotNull
        public TimeAxisScaleParameterImpl.Builder scaleWeek() {
            result.scaleType = ScaleType.week;
            return this;
        }

        @Override
        @NotNull
        public TimeAxisScaleParameterImpl.Builder scaleMonth() {
            result.scaleType = ScaleType.month;
            return this;
        }

        @Override
        @NotNull
        public TimeAxisScaleParameterImpl.Builder baseDate(final int baseDate) {
            result.baseDate = baseDate;
            return this;
        }

        @Override
        @NotNull
        public TimeAxisScaleParameterImpl.Builder scale(@NotNull ScaleType scale) {
            result.scaleType = scale;
            return this;
        }
    }

    static final int defaultBaseDate = 1;

    protected static final String keyScaleType = "scaleType";
    protected static final String keyBaseDate = "baseDate";

    /**
     * Package-visible so the editor in this package can read and assign both fields without
     * setters.
     */
    @NotNull ScaleType scaleType = ScaleType.day;
    int baseDate = defaultBaseDate;

    public TimeAxisScaleParameterImpl(@NotNull String label) {
        super(label);
    }

    private TimeAxisScaleParameterImpl() {

    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.TimeAxisScale;
    }

    @Override
    @NotNull
    protected TimeAxisScaleParameterImpl createNewInstance() {
        return new TimeAxisScaleParameterImpl(label);
    }

    @Override
    protected void copyValuesFrom(@NotNull TimeAxisScaleParameterImpl other) {
        // Copies the base state first, then the two values this type adds.
        super.copyValuesFrom(other);
        scaleType = other.scaleType;
        baseDate = other.baseDate;
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        RichPageParametersPersistor childParameters = persistor.childParameters();
        persistImpl(childParameters);
    }

    void persistImpl(@NotNull RichPageParametersPersistor childParameters) {
        // Stores the scale as its enum name, the same form initializeAsWidgetParameter parses with
        // ScaleType.valueOf.
        childParameters.add(keyScaleType).string(scaleType.name());
        childParameters.add(keyBaseDate).integer(baseDate);
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // The parameter is marked as a widget parameter before persisting, so the documented
        // variant shows the current scale and baseDate in persisted form.
        isWidgetParameter = true;
        persist(builder.variant(null, null));

        builder.allowedValues(keyScaleType, ScaleType.values());
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);

        // Only widget parameters can be initialized; any other kind throws
        // UnsupportedOperationException.
        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        RichPageParametersInitializer childParameters = initializer.getChildParameters();

        ScaleType newScaleType = null;
        // A name that ScaleType does not know makes valueOf throw IllegalArgumentException, which
        // is caught, so newScaleType stays null and the current scale is kept.
        try {
            newScaleType = ScaleType.valueOf(StringUtils.getNotNullTrimmed(childParameters.get(keyScaleType).getString()));
        } catch (IllegalArgumentException e) {
            // ScaleType does not contain such value - keep default
        }
        if (null != newScaleType) {
            scaleType = newScaleType;
        }

        Integer newBaseDate = null;
        try {
            // A badly formatted integer leaves newBaseDate null, and the current baseDate is kept.
            newBaseDate = childParameters.get(keyBaseDate).getInteger();
        } catch (NumberFormatException e) {
            // not in expected format - keep default
        }

        // The scale is read first, so a stored baseDate is checked against the newly loaded scale;
        // a value that scale does not accept is dropped and the old baseDate stays.
        if (null != newBaseDate && (scaleType.isCompatible(newBaseDate))) {
            baseDate = newBaseDate;
        }
    }

    @NotNull
    @Override
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is built only once; later calls return the same editor's proxy even if they
        // pass a different context or callback.
        if (editor == null) {
            editor = new TimeAxisScaleParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public void validate() {
        // Before any editor exists there is no input to check, so the call does nothing.
        if (editor == null) {
            return;
        }
        editor.validate();
    }

    @NotNull
    @Override
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public ScaleType scale() {
        return scaleType;
    }

    @Override
    public int baseDate() {
        return baseDate;
    }

    @Override
    @NotNull
    public TimeAxisScaleParameter.Setter set() {
        // The returned builder writes directly into this instance, not into a copy.
        checkIsWidgetParameter();
        return new TimeAxisScaleParameterImpl.Builder(this);
    }

    void setIsDependencySource(boolean value) {
        isDependencySource = value;
    }

    void setIsDependencyTarget(boolean value) {
        isDependencyTarget = value;
    }
}
