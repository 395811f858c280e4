/*
 * A scalar field whose value is one plan, used here for the parent and template links.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface PlanField extends ScalarField<Plan> {
}
