/*
 * Declares and reads the test records macro's parameters: a required test run, the columns to
 * show, a required result option, a row limit and a details flag. The inherited factory builds
 * each parameter from the raw macro text and adds it to the inherited parameter list. The getters
 * then hand the parsed values to the renderer. The result option is checked against the
 * test-result enumeration of the test run's project, so the test run parameter has to be built
 * first.
 */
package com.cydevia.alm.ui.server.wiki.testrecords;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.TestRunParameter;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TestRecordsParameters extends AbstractMacroParameters {
    private TestRunParameter testRunParameter;
    private MacroParameter<IEnumOption> resultParameter;
    private MacroParameter<List<String>> fieldsParameter;
    private MacroParameter<Integer> topParameter;
    private MacroParameter<Boolean> showDetailsParameter;

    /**
     * These are the only column names the fields parameter accepts; columnDefaultValues gives
     * testCase and defect when no columns are named.
     */
    private static final Set<String> columnPossibleValues = new HashSet<String>();
    private static final List<String> columnDefaultValues;
    /**
     * Used when top is omitted; the renderer treats zero as showing every record.
     */
    private static final int defaultTop = 50;
    /**
     * Default for the show-comments flag, which decides whether the records render expanded.
     */
    private static final boolean defaultShowComments = true;

    static {
        columnPossibleValues.add("testCase");
        columnPossibleValues.add("duration");
        columnPossibleValues.add("executedBy");
        columnPossibleValues.add("executed");
        columnPossibleValues.add("defect");
        columnDefaultValues = new ArrayList<String>();
        columnDefaultValues.add("testCase");
        columnDefaultValues.add("defect");
    }

    public TestRecordsParameters(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super(context, plainMacro);
        PlainMacroParameter testRun = parametersAccessor.getDefaultParameter("testrun", "testRun");
        parameters.add(testRunParameter = parameterFactory.testRunParameterRequired(testRun));
        parameters.add(fieldsParameter = parameterFactory.stringListParameter(parametersAccessor.getParameter("fields"),
                columnPossibleValues, columnDefaultValues));

        // Depends on testRunParameter having been assigned above, because the enumeration is
        // looked up in that run's project.
        IEnumeration enumeration = context.getObjectResolver().getEnumeration(testRunParameter.getProjectId(),
                "testing/test-result");
        parameters.add(resultParameter = parameterFactory.enumParameterRequired(parametersAccessor.getParameter("result"), enumeration));
        parameters.add(topParameter = parameterFactory.nonnegativeIntegerParameter(
                parametersAccessor.getParameter("top"), defaultTop));

        parameters.add(showDetailsParameter = parameterFactory.booleanParameter(
                parametersAccessor.getParameter("show-comments"), defaultShowComments));
    }

    public ITestRun getTestRun() {
        return testRunParameter.getValue();
    }

    public IEnumOption getResult() {
        return resultParameter.getValue();
    }

    Collection<String> getFields() {
        return fieldsParameter.getValue();
    }

    public int getTop() {
        // Both top and show-comments have defaults, so their required values are read directly.
        return topParameter.getRequiredValue();
    }

    public boolean isWithDetails() {
        return showDetailsParameter.getRequiredValue();
    }

    public boolean hasPermissions() {
        return testRunParameter.hasPermissions();
    }

    /**
     * Package-private so that the renderer can read compareMode and revision from the context.
     */
    MacroContext getMacroContext() {
        return context;
    }
}
