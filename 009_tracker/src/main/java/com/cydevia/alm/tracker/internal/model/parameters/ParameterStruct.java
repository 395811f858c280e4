/*
 * Persisted structure for one named parameter value, with the value stored as a string under
 * "rawValue" and the name under "name". The untyped getValue/setValue pair maps to that raw
 * string. The field-id overloads add the name rules shared with ParameterDefinitionStruct: names
 * are checked on write and never read as null. COMPARATOR sorts any IParameter by name with a
 * locale-aware Collator.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterStruct extends Structure implements IParameterStruct {
    @NotNull
    private static Collator collator = Collator.getInstance();

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ParameterStruct(IPObject parent, IStructType type, boolean isNewStruct, Map structData) {
        super(parent, type, isNewStruct, structData);
    }

    @NotNull
    @Override
    public String getName() {
        return (String) getValue("name");
    }

    @Nullable
    private String getRawValue() {
        return (String) getValue("rawValue");
    }

    private void setRawValue(@Nullable String rawValue) {
        setValue("rawValue", rawValue);
    }

    @Nullable
    @Override
    public Object getValue() {
        //the raw string is returned as the value
        return getRawValue();
    }

    @Override
    public void setValue(@Nullable Object value) {
        // Values must already be strings: a non-String value fails the cast with
        // ClassCastException, and null clears the stored value.
        String rawValue = null;
        if(value != null) {
            rawValue = (String) value;
        }
        setRawValue(rawValue);
    }

    @Override
    public Object getValue(String fieldId) {
        if ("name".equals(fieldId)) {//the name is never returned as null
            String name = (String) super.getValue(fieldId);
            return StringUtils.getEmptyIfNull(name);
        } else {
            return super.getValue(fieldId);
        }
    }

    @Override
    public void setValue(String fieldId, Object value) {
        // Same validation as for definitions, so a parameter can carry any name a definition can.
        if ("name".equals(fieldId)) {
            ParameterDefinitionStruct.checkParameterName((String) value);
        }
        super.setValue(fieldId, value);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged from the raw value alone; the name plays no part.
        return ObjectUtils.emptyString(getRawValue());
    }

    /**
     * Works on IParameter, so EmptyParameter placeholders sort among real parameters by their
     * definition's name.
     */
    static final Comparator<IParameter> COMPARATOR = new Comparator<IParameter>() {
        @Override
        public int compare(IParameter parameter1, IParameter parameter2) {
            String name1 = parameter1.getName();
            String name2 = parameter2.getName();
            return collator.compare(name1, name2);
        }
    };
}
