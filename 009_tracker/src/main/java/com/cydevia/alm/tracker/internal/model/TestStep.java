package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Step description in test case.
 */
public class TestStep extends Structure implements ITestStep {

    /**
     * Constructor accessed by platform persistence.
     * 
     * @param pobject
     *            hosting instance
     * @param prototype
     *            prototype structure definition
     * @param readOnly
     *            true if read only
     * @param data
     *            structure values
     */
    public TestStep(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public List<Text> getValues() {
        // Cell texts of this step, read from the "values" field.
        return (List) getValue("values"); //$NON-NLS-1$
    }
}
