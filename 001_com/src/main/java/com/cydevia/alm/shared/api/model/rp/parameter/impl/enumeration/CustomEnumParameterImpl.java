/*
 * Model of an enumeration parameter whose items map a stored value to a display name, layered on
 * the values and allow flags of the base enum parameter. isWidgetParameter switches between two
 * shapes: as a page parameter it persists and restores the item list and both allow flags, and as
 * a widget parameter it persists only its values. Display methods turn values into names, falling
 * back to the raw value. The editor is created lazily and then reused, and set() returns a builder
 * that edits this same instance.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterImpl extends AbstractEnumParameterImpl<CustomEnumParameterImpl, CustomEnumParameterEditor> implements CustomEnumParameter {

    public final static class Builder extends CustomEnumParameterBuilderBase<CustomEnumParameter.Builder> implements CustomEnumParameter.Builder {

        public Builder(@NotNull String label) {
            super(new CustomEnumParameterImpl(label));
        }

    }

    /**
     * Child keys written by persist and read by initializeAsPageParameter; the two must keep using
     * the same names.
     */
    private final static String itemValue = "itemValue";
    private final static String itemName = "itemName";
    private final static String keyEnumerations = "enumerations";

    /**
     * Maps each item value to its display name, and a name may be null.
     */
    @NotNull
    protected StrictMap<String, String> enumerations = new StrictMapImpl<>();

    public CustomEnumParameterImpl(@NotNull String label) {
        super(label);
    }

    public CustomEnumParameterImpl() {}

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.CustomEnumeration;
    }

    /**
     * The enumerations are replaced rather than merged: the map is cleared first, then filled from
     * the other instance.
     */
    @Override
    protected void copyValuesFrom(@NotNull CustomEnumParameterImpl other) {
        super.copyValuesFrom(other);

        enumerations.clear();
        enumerations.putAll(other.enumerations);
    }

    /**
     * The editor is built on the first call from that call's context and callback; later calls
     * reuse it and ignore their arguments.
     */
    @Override
    @NotNull
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        if (editor == null) {
            editor = new CustomEnumParameterEditor(this, context, callback);
        }

        return editor.getUiProxy();
    }

    /**
     * Does nothing until getEditorWidget has created an editor.
     */
    @Override
    public void validate() {
        if (editor != null) {
            editor.validate();
        }
    }

    /**
     * Mutates this instance while writing two documentation variants, so the order matters. The
     * widget variant is persisted with values [value1], [value2] before any items exist, and the
     * page variant keeps those values and allowMultipleValues true and adds three items.
     */
    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        allowMultipleValues = true;

        isWidgetParameter = true;
        values = new StrictListImpl<>(new String[] { "[value1]", "[value2]" });
        persist(builder.variant("As Widget Parameter", true));

        isWidgetParameter = false;
        enumerations.put("[value1]", "[name1]");
        enumerations.put("[value2]", "[name2]");
        enumerations.put("[value3]", "[name3]");
        persist(builder.variant("As Page Parameter", false));
    }

    /**
     * Writes the names comma-separated; for example, values [a, b] with items {a: Alpha} render as
     * "Alpha, b".
     */
    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        boolean isFirst = true;
        for (String currentValue : values()) {
            if (!isFirst) {
                parentBuilder.text(", ");
            }

            parentBuilder.text(getName(currentValue));

            isFirst = false;
        }
    }

    /**
     * With null values a fresh empty list is returned, so adding to it does not change the
     * parameter.
     */
    @Override
    @NotNull
    public StrictList<String> values() {
        return values == null ? new StrictListImpl<String>() : values;
    }

    @Override
    @Nullable
    public String singleValue() {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Null values are skipped; for a non-null value getName never returns null, which is why
     * notNull applies.
     */
    @Override
    @NotNull
    public StrictList<String> names() {
        final StrictList<String> valueList = values();
        final StrictList<String> nameList = new StrictListImpl<>();

        for (String value : valueList) {
            if (value != null) {
                nameList.add(ObjectUtils.notNull(getName(value)));
            }
        }
        return nameList;
    }

    /**
     * Null when there are no values, because getName passes null through.
     */
    @Override
    @Nullable
    public String singleName() {
        final String singleValue = singleValue();
        return getName(singleValue);
    }

    /**
     * Falls back to the value itself when it has no item or its item's name is null; for example,
     * after put("x", null), "x" maps to "x".
     */
    @Nullable
    private String getName(@Nullable String value) {
        if (value == null) {
            return null;
        }

        final String name = enumerations.get(value);
        return name == null ? value : name;
    }

    @Override
    public void showParameterSetupDialog(@NotNull UiContext context, @Nullable SharedWidget parent, @NotNull ParameterEditorCallback callback) {
        new CustomEnumParameterSetupDialog(this, context, callback).show(parent);
    }

    @Override
    @NotNull
    protected CustomEnumParameterImpl createNewInstance() {
        return new CustomEnumParameterImpl(label);
    }

    /**
     * The base initialization runs first, and the mode flag then picks which child layout to read.
     */
    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);

        if (isWidgetParameter) {
            initializeAsWidgetParameter(initializer);
        } else {
            initializeAsPageParameter(initializer);
        }
    }

    /**
     * If the inherited-parameter provider persists this parameter, nothing else is written.
     * Otherwise persistVaues writes the values and returns the child persistor, and only page
     * parameters add the item list, when non-empty, and both flags.
     */
    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        if (inheritedParameterProvider.persist(persistor)) {
            return;
        }
        final RichPageParametersPersistor childParameters = persistVaues(persistor);

        if (!isWidgetParameter) {
            if (!enumerations.isEmpty()) {
                final RichPageParameterListPersistor list = childParameters.add(keyEnumerations).list();

                for (Map.Entry<String, String> enumeration : enumerations.entrySet()) {
                    final RichPageParametersPersistor enumParameters = list.add().childParameters();
                    enumParameters.add(itemValue).string(enumeration.getKey());
                    enumParameters.add(itemName).string(enumeration.getValue());
                }
            }
            childParameters.add("allowNoValue").bool(allowNoValue);
            childParameters.add("allowMultipleValues").bool(allowMultipleValues);
        }
    }

    /**
     * Items whose value is missing are skipped, while a missing name is stored as null. A flag
     * that was not persisted keeps its current field value. allowMultipleValues is restored before
     * initializePageParameterValue runs and allowNoValue only after it, so that order decides
     * which flag values value initialization sees.
     */
    private void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) {
        final RichPageParametersInitializer childParameters = initializer.getChildParameters();

        final ImmutableStrictList<RichPageParameterInitializer> list = childParameters.get(keyEnumerations).getList();

        for (RichPageParameterInitializer enumParameters: list) {
            if (enumParameters != null) {
                final RichPageParametersInitializer enumItem = enumParameters.getChildParameters();

                String value = enumItem.get(itemValue).getString();
                if (value != null) {
                    enumerations.put(value, enumItem.get(itemName).getString());
                }
            }
        }

        final Boolean persistedAllowMultipleValues = childParameters.get("allowMultipleValues").getBool();
        if (persistedAllowMultipleValues != null) {
            allowMultipleValues = persistedAllowMultipleValues;
        }

        initializePageParameterValue(initializer);

        final Boolean persistedAllowNoValue = childParameters.get("allowNoValue").getBool();
        if (persistedAllowNoValue != null) {
            allowNoValue = persistedAllowNoValue;
        }
    }

    /**
     * checkIsWidgetParameter runs first, and setter calls on the returned builder then change this
     * instance directly.
     */
    @NotNull
    @Override
    public Setter set() {
        checkIsWidgetParameter();
        return new CustomEnumParameterBuilderBase<>(this);
    }

    /**
     * Returns the live map, so changes made through it change the parameter.
     */
    @NotNull
    public StrictMap<String, String> enumerations() {
        return enumerations;
    }

    @Override
    public boolean allowMultipleValues() {
        return allowMultipleValues;
    }

}
