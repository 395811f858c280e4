/*
 * Collects the parameter names a test case refers to. It renders every value of every test step to
 * HTML, concatenates all of it into one string and hands that string to the rendering provider's
 * parameter-name extraction.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.ITestCase;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.core.util.types.Text;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TestParametersAnalyzer {
    @NotNull
    private ITestCase testCase;

    public TestParametersAnalyzer(@NotNull ITestCase testCase) {
        this.testCase = testCase;
    }

    @NotNull
    public Set<String> getParameterNames() {
        StringBuilder content = new StringBuilder();
        ITestSteps testSteps = testCase.getTestSteps();
        // A test case without test steps passes an empty string to the extraction.
        if (testSteps != null) {
            for (ITestStep testStep : testSteps.getSteps()) {
                for (Text value : testStep.getValues()) {
                    content.append(value.convertToHTML().getContent());
                }
            }
        }

        return RenderingProvider.getInstance().getTestParameterNames(content.toString());
    }
}
