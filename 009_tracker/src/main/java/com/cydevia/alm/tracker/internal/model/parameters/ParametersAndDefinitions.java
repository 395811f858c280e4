/*
 * Container structure for a test run's parameters. It holds the list of definitions under
 * "parameterDefinitions" and the list of values under "parameters". Lookups scan the values list
 * by exact name. validate checks that each value's name appears among the definitions and returns
 * a user-facing message when some do not.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParametersAndDefinitions extends Structure implements IParametersAndDefinitionsStruct {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ParametersAndDefinitions(IPObject parent, IStructType type, boolean isNewStruct, Map structData) {
        super(parent, type, isNewStruct, structData);
    }

    @NotNull
    @Override
    public List<IParameterDefinitionStruct> getParameterDefinitions() {
        @SuppressWarnings("unchecked")
        List<IParameterDefinitionStruct> definitions = (List<IParameterDefinitionStruct>) getValue("parameterDefinitions");
        return definitions;
    }

    @Override
    @NotNull
    public List<IParameterStruct> getParameters() {
        @SuppressWarnings("unchecked")
        List<IParameterStruct> parameters = (List<IParameterStruct>) getValue("parameters");
        return parameters;
    }

    @Nullable
    @Override
    public Object getParameterValue(@NotNull String parameterName) {
        List<IParameterStruct> parameters = getParameters();
        // The first match by exact name wins; null comes back both when no parameter has the name
        // and when the matching one holds no value.
        for (IParameterStruct parameter : parameters) {
            if (parameterName.equals(parameter.getName())) {
                return parameter.getValue();
            }
        }
        return null;
    }

    @Nullable
    public String validate() {
        Set<String> definedNames = getParameterDefinitions().stream().map(d -> d.getName()).collect(Collectors.toSet());
        Set<String> parameterNames = getParameters().stream().map(p -> p.getName()).collect(Collectors.toSet());

        Set<String> undefinedNames = new HashSet<>(parameterNames);
        // Definitions without values are allowed; only values without definitions fail. Example:
        // definitions {a, b} and parameters {a, c} leave {c}, so the message ends with ": c". A
        // parameter "A" is not covered by a definition "a".
        undefinedNames.removeAll(definedNames); //case-sensitive comparison
        if (!undefinedNames.isEmpty()) {
            // The names come from a HashSet, so their order in the message is unspecified.
            String undefinedNamesLabel = String.join(", ", undefinedNames);
            return "Parameters without definition found - remove undefined parameters or add their definitions: " + undefinedNamesLabel;
        }
        return null;
    }
}
