package com.cydevia.alm.tracker.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the test script steps and parameter names of a test case work item.
 */
public interface ITestCase {

    /**
     * Retrieve the test case steps
     * @return test steps or null if no test program
     */
    @Nullable
    public ITestSteps getTestSteps();

    /**
     * Set the test case steps
     * @param testSteps test steps or null to delete test program
     */
    public void setTestSteps(@Nullable ITestSteps testSteps);

    /**
     * All available parameter names, read only, not modifiable list.
     */
    @NotNull
    public List<String> getTestParameterNames();

}
