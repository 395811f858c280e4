/*
 * Scalar field whose value is a TestRun, as used for a run's template.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface TestRunField extends ScalarField<TestRun> {
}
