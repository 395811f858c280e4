/*
 * Narrows the scope of a widget's enumeration parameter to the scope of the test run chosen in its
 * "testRun" parameter. The caller passes the key of the enumeration to narrow, and process reads
 * both parameters from the dependencies context.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;

import org.jetbrains.annotations.NotNull;

public class TestRunTestRecordsDependencyProcessor {
    @NotNull
    private final RichPageWidgetDependenciesContext context;
    @NotNull
    private final String filterByParameterKey;

    public TestRunTestRecordsDependencyProcessor(@NotNull RichPageWidgetDependenciesContext context, @NotNull String filterByParameterKey) {
        this.context = context;
        this.filterByParameterKey = filterByParameterKey;
    }

    public void process() {
        EnumParameter fieldsParam = context.parameter(filterByParameterKey);

        ObjectSelectorParameter testRunParameter = context.parameter("testRun");
        TestRun testRun = testRunParameter.value();

        // With no run selected nothing is set, so the enumeration keeps whatever scope it already
        // had.
        if (testRun != null) {
            fieldsParam.set().scope(testRun.getReference().scope());
        }
    }
}
