/*
 * Macro parameter whose value is a test run, resolved by a TestRunConverter and keeping the
 * inherited permission check.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.TestRunConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunParameter extends PObjectMacroParameter<ITestRun> {

    TestRunParameter(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, @NotNull MacroParameterValidator<ITestRun>... validators) {
        super(parameter, context, new TestRunConverter(context), validators);
    }

    /**
     * Returns the project id that the selected test run reports, or null when no test run is set.
     */
    @Nullable
    public String getProjectId() {
        ITestRun testRun = getValue();
        return testRun == null ? null : testRun.getProjectId();
    }

}
