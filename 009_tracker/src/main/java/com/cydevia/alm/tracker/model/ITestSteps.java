package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

/**
 * Test script of a test case: column keys plus steps whose values follow the key order.
 */
public interface ITestSteps extends IStructure {

    /**
     * The unique id of this structure and specification of the enumeration field to declare the column keys.
     */
    String STRUCTURE_ID = "TestSteps";

    /**
     * Enumeration field of the test step keys.
     */
    String KEY_KEYS = "keys";

    /**
     * Collection field of the test steps.
     */
    String KEY_STEPS = "steps";

    /**
     * To enumeration id {@value} declares the option ids of the field {@link #KEY_KEYS}.
     */
    String TEST_STEP_KEYS_ENUM_ID = "testing/test-step-keys";

    /**
     * @return The list is never null. It is never empty. This list contains options of keys enumeration declared in one of fields of the enumeration type {@link #TEST_STEP_KEYS_ENUM_ID}.
     */
    List<ITestStepKeyOpt> getKeys();

    /**
     * Assign a new list of keys for this test script.
     * @param keys Can be null, empty, invalid or equal to already assigned keys.
     */
    void setKeys(List<ITestStepKeyOpt> keys);

    /**
     * @return never null, possibly empty list.
     */
    List<ITestStep> getSteps();

    /**
     *
     * @param steps is not allowed to be null, the new step list must have same size of values lists like the keys list.
     */
    void setSteps(List<ITestStep> steps);

}
