/*
 * A scalar field whose value is a single planning constraint.
 */
package com.cydevia.alm.shared.api.model.pc;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface PlanningConstraintField extends ScalarField<PlanningConstraint> {
}
