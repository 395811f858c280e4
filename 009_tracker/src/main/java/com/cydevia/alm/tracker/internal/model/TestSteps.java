/*
 * Exposes a test-steps structure as two lists held under the keys "keys" and "steps" in the
 * inherited Structure value map. Each setter replaces the whole stored list.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.List;
import java.util.Map;

public class TestSteps extends Structure implements ITestSteps {

    public TestSteps(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public List<ITestStepKeyOpt> getKeys() {
        // The cast is unchecked, so an element of the wrong type only fails when it is used.
        return (List<ITestStepKeyOpt>) getValue("keys");
    }

    @Override
    public void setKeys(List<ITestStepKeyOpt> keys) {
        setValue("keys", keys);
    }

    @Override
    public List<ITestStep> getSteps() {
        return (List<ITestStep>) getValue("steps");
    }

    @Override
    public void setSteps(List<ITestStep> steps) {
        setValue("steps", steps);
    }

}
