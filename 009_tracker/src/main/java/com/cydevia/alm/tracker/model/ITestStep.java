package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the value for each column (cell) of a step of the test script.
 */
public interface ITestStep extends IStructure {

    /**
     * The unique id of this structure and specification of this value.
     */
    @NotNull
    String STRUCTURE_ID = "TestStep";

    /**
     * Field holding the values of this step.
     */
    @NotNull
    String KEY_VALUES = "values";

    /**
     * @return all values of this step. The amount and order of column values is always declared in the {@link ITestSteps#getKeys()}.
     * Each value can be of WikiContent type or 'null'.
     */
    @NotNull
    List<Text> getValues();
}
