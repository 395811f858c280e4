/*
 * Persisted structure for one parameter definition, whose only field handled here is "name".
 * Writes of "name", through either setName or setValue, go through checkParameterName, and reads
 * give back an empty string instead of null. The shared COMPARATOR orders definitions by that name
 * with a locale-aware Collator. ParameterStruct reuses checkParameterName, so definitions and
 * parameter values accept the same names.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionStruct extends Structure implements IParameterDefinitionStruct {
    /**
     * Collator for the default locale, shared by COMPARATOR; it orders names by language rules
     * rather than by raw char codes.
     */
    @NotNull
    private static Collator collator = Collator.getInstance();

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ParameterDefinitionStruct(IPObject parent, IStructType type, boolean isNewStruct, Map structData) {
        super(parent, type, isNewStruct, structData);
    }

    @NotNull
    @Override
    public String getName() {
        String result = (String) getValue("name");
        return StringUtils.getEmptyIfNull(result);
    }

    @Override
    public void setName(@NotNull String name) {
        setValue("name", name);
    }

    @Override
    public Object getValue(String fieldId) {
        if ("name".equals(fieldId)) {//the name is never returned as null
            String name = (String) super.getValue("name");
            return StringUtils.getEmptyIfNull(name);
        } else {
            return super.getValue(fieldId);
        }
    }

    @Override
    public void setValue(String fieldId, Object value) {
        // The cast comes first, so a non-String name fails with ClassCastException; a String name
        // reaches the base structure only after the check passes.
        if ("name".equals(fieldId)) {
            checkParameterName((String) value);
        }
        super.setValue(fieldId, value);
    }

    /**
     * @param parameterName
     *            check possible parameter name (fail if invalid)
     */
    static void checkParameterName(@Nullable String parameterName) {
        if (parameterName == null) {
            throw new IllegalArgumentException("parameter name cannot be null");
        }
        if (parameterName.isEmpty()) {
            throw new IllegalArgumentException("parameter name cannot be empty");
        }
        // trim strips leading and trailing characters up to U+0020, so " size" or "size\t" fail
        // while "page size" passes.
        if (!parameterName.equals(parameterName.trim())) {
            throw new IllegalArgumentException("parameter name cannot start or end with whitespace: " + parameterName);
        }
    }

    /**
     * Used to sort copies of definition lists before the test run manager returns them.
     */
    static final Comparator<IParameterDefinition> COMPARATOR = new Comparator<IParameterDefinition>() {
        @Override
        public int compare(IParameterDefinition definition1, IParameterDefinition definition2) {
            String name1 = definition1.getName();
            String name2 = definition2.getName();
            return collator.compare(name1, name2);
        }
    };

}
