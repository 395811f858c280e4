/*
 * Works out the value of each parameter a test case uses, taking the test record's value first and
 * the test run's value as a fallback. The constructors fix the run, the optional record and the
 * case's used parameter names; resolveParameterValue applies the fallback for one name, and
 * missingParameters collects the used names for which it yields null.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParametersResolver {
    @NotNull
    private TestRun testRun;
    @Nullable
    private TestRecord testRecord;
    @NotNull
    private ReadOnlyStrictList<String> usedParameterNames;

    public ParametersResolver(@NotNull TestRecord testRecord) {
        this.testRecord = testRecord;
        testRun = testRecord.testRun();

        // This constructor needs a test case on the record and throws IllegalArgumentException
        // without one.
        WorkItem testCase = testRecord.fields().testCase().get();
        if (testCase == null) {
            throw new IllegalArgumentException("testRecord has no test case set");
        }

        usedParameterNames = testCase.testCase().usedParameterNames();
    }

    /**
     * testRecord may be null here, and then only run-level values are consulted.
     */
    public ParametersResolver(@NotNull TestRun testRun, @Nullable TestRecord testRecord, @NotNull WorkItem testCase) {
        this.testRun = testRun;
        this.testRecord = testRecord;
        usedParameterNames = testCase.testCase().usedParameterNames();
    }

    @NotNull
    public ReadOnlyStrictList<String> usedParameterNames() {
        return usedParameterNames;
    }

    @NotNull
    public ReadOnlyStrictList<String> missingParameters() {
        StrictList<String> missingParameters = new StrictListImpl<String>();
        // Order follows usedParameterNames, e.g. used [a, b] with only b resolvable gives [a].
        for (String parameter : usedParameterNames) {
            if (resolveParameterValue(parameter) == null) {
                missingParameters.add(parameter);
            }
        }

        return missingParameters.toImmutable();
    }

    @Nullable
    public Object resolveParameterValue(@NotNull String parameterName) {
        Object value = null;
        if (testRecord != null) {
            value = testRecord.fields().testParameters().value(parameterName);
        }
        // A null or empty-string record value falls through to the run, e.g. a record value ""
        // with run value "x" resolves to "x", and an empty run value is turned into null.
        if (isEmptyParameterValue(value)) {
            value = testRun.fields().testParameters().value(parameterName);
        }
        if (isEmptyParameterValue(value)) {
            value = null;
        }

        return value;
    }

    private boolean isEmptyParameterValue(@Nullable Object value) {
        return value == null || (value instanceof String) && ObjectUtils.emptyString((String) value);
    }
}
