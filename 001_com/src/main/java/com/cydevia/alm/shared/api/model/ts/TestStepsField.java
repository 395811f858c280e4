/*
 * A scalar field holding TestSteps, whose render method is narrowed to return a TestStepsRenderer.
 */
package com.cydevia.alm.shared.api.model.ts;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

import org.jetbrains.annotations.NotNull;

public interface TestStepsField extends ScalarField<TestSteps> {

    @Override
    @NotNull
    TestStepsRenderer render();
}
