/*
 * Manages a test run's parameter definitions and parameter values, both kept in one container
 * structure read from the test run's "testParameters" value. Read methods return empty results or
 * null while the container is absent; addParameterDefinition and setParameter create and attach it
 * on demand through getOrCreateTestRunParameters. A value can only be set for a name that already
 * has a definition, and removing a definition also removes its value. Names are matched exactly,
 * and returned lists are sorted by collator and read-only.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class can be used to change parameter data structure (Parameter Definitions and Test Parameters) of a test run.
 */
public class TestRunParametersAndDefinitionsManager implements IParametersAndDefinitionsManager {
    /**
     * @param testRun the test run whose parameter definitions and parameters are managed.
     */
    public TestRunParametersAndDefinitionsManager(@NotNull ITestRun testRun) {
        this.testRun = testRun;
    }

    @Override
    @NotNull
    public List<IParameterDefinition> getParameterDefinitions() {
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        // No container yet means no definitions; a read never creates one.
        if (testParameters == null) {
            return Collections.emptyList();
        }

        List<IParameterDefinition> definitions = new ArrayList<>();

        definitions.addAll(testParameters.getParameterDefinitions());

        // Only the copy is sorted, so the stored order of definitions never changes here.
        Collections.sort(definitions, ParameterDefinitionStruct.COMPARATOR);
        return Collections.unmodifiableList(definitions);
    }

    @NotNull
    @Override
    public IParameterDefinitionStruct addParameterDefinition(@NotNull String name) {
        // The container is created and attached to the test run even when the name then turns out
        // to be a duplicate.
        IParametersAndDefinitionsStruct testParameters = getOrCreateTestRunParameters();

        //search for duplicity
        for (IParameterDefinitionStruct definition : testParameters.getParameterDefinitions()) {
            if (name.equals(definition.getName())) { //assuming case-sensitive using equals
                // An existing definition with the same name is returned instead of adding a second
                // one, so calling this twice with "size" leaves one definition.
                return definition;
            }
        }

        //no duplicity found - add a new one
        IParameterDefinitionStruct definition = (IParameterDefinitionStruct) testRun.getDataSvc().createStructureForTypeId(testRun, "ParameterDefinition", null);
        // The name is set before the add, so if setName rejects it the definitions list stays
        // unchanged.
        definition.setName(name);
        testParameters.getParameterDefinitions().add(definition);
        return definition;
    }

    @NotNull
    private IParametersAndDefinitionsStruct getOrCreateTestRunParameters() {
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        if (testParameters == null) {
            testParameters = (IParametersAndDefinitionsStruct) testRun.getDataSvc().createStructureForTypeId(testRun, "ParametersAndDefinitions", null);
            // Storing the new container on the test run is what lets later calls to
            // getTestParameters find it.
            testRun.setValue("testParameters", testParameters);
        }
        return testParameters;
    }

    @Override
    public boolean removeParameterDefinition(@NotNull String name) {
        boolean removed = false;
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        if (testParameters != null) {
            Iterator<IParameterDefinitionStruct> iterator = testParameters.getParameterDefinitions().iterator();
            while (iterator.hasNext()) {
                IParameterDefinitionStruct definition = iterator.next();
                if (name.equals(definition.getName())) { //assuming case-sensitive using equals
                    iterator.remove();
                    removed = true;
                }
            }
            // Values of a removed definition are dropped too; if left behind,
            // ParametersAndDefinitions.validate would report them as values without a definition.
            if (removed) {
                removeParameter(name);
            }
        }
        return removed;
    }

    @Override
    @NotNull
    public List<IParameter> getParameters() {
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        if (testParameters == null) {
            return Collections.emptyList();
        }

        // Keyed by name: if two stored values share a name, the later one in the list replaces the
        // earlier one in this map.
        Map<String, IParameter> parametersMap = getParametersMap(testParameters.getParameters());

        //for unused definitions (not used in named parameters) use placeholder parameters
        for (IParameterDefinition definition : getParameterDefinitions()) {
            IParameter testParameter = parametersMap.get(definition.getName());
            if (testParameter == null) {
                // Example: definitions {a, b} with values {a=1, c=2} give a with 1, b as an
                // EmptyParameter whose value is null, and c with 2; values lacking a definition
                // are still listed.
                parametersMap.put(definition.getName(), new EmptyParameter<Object>(definition));
            }
        }

        List<IParameter> testParameters2 = new ArrayList<>(parametersMap.values());

        // Sorting by name puts placeholders and stored values into one collator order.
        Collections.sort(testParameters2, ParameterStruct.COMPARATOR);
        return Collections.unmodifiableList(testParameters2);
    }

    @NotNull
    private Map<String, IParameter> getParametersMap(@NotNull List<IParameterStruct> parameters) {
        Map<String, IParameter> map = new HashMap<>();
        for (IParameter parameter : parameters) {
            map.put(parameter.getName(), parameter);
        }
        return map;
    }

    @NotNull
    @Override
    public <T> IParameterStruct<T> setParameter(@NotNull String parameterName, @Nullable T parameterValue) {
        // Definitions come first: setting a value for an undefined name fails with
        // IllegalArgumentException before anything is created.
        IParameterDefinition parameterDefinition = getParameterDefinition(parameterName);
        if (parameterDefinition == null) {
            throw new IllegalArgumentException("parameter does not exist: " + parameterName);
        }
        // A definition was found, so the container already exists and this call only returns it.
        IParametersAndDefinitionsStruct testRunParameters = getOrCreateTestRunParameters();
        IParameterStruct testParameter = findTestParameter(testRunParameters, parameterName);
        if (testParameter == null) { //parameter not found - create it
            testParameter = (IParameterStruct) testRun.getDataSvc().createStructureForTypeId(testRun, "Parameter", null);
            // The name is set before the value and before the add, so a rejected name never
            // reaches the list.
            testParameter.setValue("name", parameterName);
            testRunParameters.getParameters().add(testParameter);
        }
        // Overwrites any previous value of a found parameter.
        testParameter.setValue(parameterValue);
        return testParameter;
    }

    @Override
    public boolean removeParameter(@NotNull String name) {
        boolean removed = false;
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        if (testParameters != null) {
            Iterator<IParameterStruct> iterator = testParameters.getParameters().iterator();
            while (iterator.hasNext()) {
                IParameterStruct param = iterator.next();
                // All entries with this name are removed, not just the first.
                if (name.equals(param.getName())) { //assuming case-sensitive using equals
                    iterator.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    @Nullable
    private IParameterStruct findTestParameter(@NotNull IParametersAndDefinitionsStruct testRunParameters, @NotNull String name) {
        List<IParameterStruct> testParameters = testRunParameters.getParameters();
        for (IParameterStruct parameter : testParameters) {
            if (name.equals(parameter.getName())) { //assuming case-sensitive using equals
                return parameter;
            }
        }
        return null;
    }

    @Nullable
    private IParameterDefinition getParameterDefinition(String name) {
        // Searches the sorted copy from getParameterDefinitions, which is empty when the test run
        // has no container.
        for (IParameterDefinition definition : getParameterDefinitions()) {
            if (name.equals(definition.getName())) { //assuming case-sensitive using equals
                return definition;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public IParameterStruct getParameter(@NotNull String parameterName) {
        IParametersAndDefinitionsStruct testParameters = testRun.getTestParameters();
        if (testParameters != null) {
            // Unlike setParameter, this needs no definition; any stored value with the name is
            // returned.
            IParameterStruct testParameter = findTestParameter(testParameters, parameterName);
            return testParameter;
        }
        return null;
    }

    /**
     * Set once in the constructor; each method reads the container from it afresh rather than
     * caching it.
     */
    @NotNull
    private ITestRun testRun;
}
