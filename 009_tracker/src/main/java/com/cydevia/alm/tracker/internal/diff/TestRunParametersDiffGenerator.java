/*
 * Compares two test-run parameter sets by turning each parameter into a "name: value" string and
 * subtracting each list from the other. The two remainders become a field diff. It returns null
 * when both values are null or when the subtraction leaves nothing on either side.
 */
package com.cydevia.alm.tracker.internal.diff;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestRunParametersDiffGenerator implements IDiffGenerator {

    @Override
    public IFieldDiff generateDiff(String field, IPrototype prototype, Object firstVal, Object secondVal) {
        if (firstVal == null && secondVal == null) {
            return null;
        }

        // A null side becomes an empty list, so every string on the other side counts as changed.
        // For example, first ["a: 1","b: 2"] and second ["a: 1","b: 3"] reduce to ["b: 2"] and
        // ["b: 3"].
        List<String> parametersFirst = firstVal != null ? getParametersAsStrings((IParametersAndDefinitionsStruct) firstVal) : Collections.EMPTY_LIST;
        List<String> parametersSecond = secondVal != null ? getParametersAsStrings((IParametersAndDefinitionsStruct) secondVal) : Collections.EMPTY_LIST;

        // keep the original first list, it is modified by removeAll below
        List<String> parametersFirstCopy = new ArrayList<String>(parametersFirst);
        parametersFirst.removeAll(parametersSecond);
        // This subtracts the saved copy, because parametersFirst has already lost the shared
        // entries. removeAll drops every occurrence of an equal string.
        parametersSecond.removeAll(parametersFirstCopy);

        if (parametersFirst.isEmpty() && parametersSecond.isEmpty()) {
            return null;
        }

        // The field name is fixed and does not come from the field argument. The second side's
        // remainder is passed before the first side's.
        FieldDiff diff = new FieldDiff("testRunParametersInHistory", parametersSecond, parametersFirst);
        return diff;
    }

    /**
     * Strings follow the order of the parameter definitions. A missing value renders as "name: "
     * with nothing after the colon.
     */
    public List<String> getParametersAsStrings(@NotNull IParametersAndDefinitionsStruct parameters) {
        List<String> names = new ArrayList<String>();

        for (IParameterDefinitionStruct param : parameters.getParameterDefinitions()) {
            String name = param.getName();
            Object value = parameters.getParameterValue(name);
            names.add(name + ": " + (value == null ? "" : value.toString()));
        }
        return names;
    }
}
