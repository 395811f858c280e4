/*
 * Declares the single required test run parameter of the test run label macro and exposes the
 * parsed test run and its permission check to the label renderer.
 */
package com.cydevia.alm.ui.server.wiki.testrunlabel;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.TestRunParameter;

import org.jetbrains.annotations.NotNull;

public class TestrunLabelParameters extends AbstractMacroParameters {

    private TestRunParameter testRunParameter;

    public TestrunLabelParameters(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super(context, plainMacro);
        // Both spellings, testrun and testRun, are passed when looking up the default parameter.
        PlainMacroParameter testRun = parametersAccessor.getDefaultParameter("testrun", "testRun");

        parameters.add(testRunParameter = parameterFactory.testRunParameterRequired(testRun));
    }

    public boolean hasPermissions() {
        return testRunParameter.hasPermissions();
    }

    public ITestRun getITestRun() {
        return testRunParameter.getValue();
    }


}
