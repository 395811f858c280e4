/*
 * Reads and writes parameter values kept directly on a test record's parameter list, matching
 * names exactly and case-sensitively. Unlike the test run manager, setParameter checks no
 * definitions: an unknown name gets a new Parameter structure, created under the record's test run
 * and appended to the record's list. getParameters returns a sorted, read-only copy, so callers
 * cannot change the record through it.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is only for reading and storing/updating of parameter values on test records
 */
public class TestRecordParametersManager implements IParametersManager {

    @NotNull
    private ITestRecord testRecord;

    /**
     * @param testRecord
     *            test record whose parameters have to be managed
     */
    public TestRecordParametersManager(@NotNull ITestRecord testRecord) {
        this.testRecord = testRecord;
    }

    @Override
    @NotNull
    public List<IParameter> getParameters() {
        // Copying before sorting keeps the record's own list in its stored order; only the
        // returned copy is sorted by name with the collator.
        List<IParameter> parameters = new ArrayList<>();

        parameters.addAll(testRecord.getTestParameters());

        Collections.sort(parameters, ParameterStruct.COMPARATOR);
        return Collections.unmodifiableList(parameters);
    }

    @NotNull
    @Override
    public <T> IParameterStruct<T> setParameter(@NotNull String parameterName, @Nullable T parameterValue) {
        IParameterStruct testParameter = findTestParameter(parameterName);
        if (testParameter == null) { //parameter not found - create it
            ITestRun testRun = testRecord.getTestRun();
            // The new structure is created with the test run as parent. It is then named through
            // setValue("name", …), which in ParameterStruct checks the name before the structure
            // joins the record's list.
            testParameter = (IParameterStruct) testRun.getDataSvc().createStructureForTypeId(testRun, "Parameter", null);
            testParameter.setValue("name", parameterName);
            testRecord.getTestParameters().add(testParameter);
        }
        // Runs for both found and new parameters and overwrites any previous value.
        testParameter.setValue(parameterValue);
        return testParameter;
    }

    @Nullable
    @Override
    public IParameterStruct getParameter(@NotNull String parameterName) {
        IParameterStruct testParameter = findTestParameter(parameterName);

        return testParameter;
    }

    @Nullable
    private IParameterStruct findTestParameter(@NotNull String name) {
        List<IParameterStruct> testParameters = testRecord.getTestParameters();
        for (IParameterStruct parameter : testParameters) {
            if (name.equals(parameter.getName())) { //assuming case-sensitive using equals
                return parameter;
            }
        }
        return null;
    }

    @Override
    public boolean removeParameter(@NotNull String parameterName) {
        boolean removed = false;
        List<IParameterStruct> testParameters = testRecord.getTestParameters();
        Iterator<IParameterStruct> iterator = testParameters.iterator();
        while (iterator.hasNext()) {
            IParameterStruct param = iterator.next();
            // The loop does not stop at the first hit: every entry with the name is removed, and
            // the result is true if at least one was.
            if (parameterName.equals(param.getName())) { //assuming case-sensitive using equals
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
