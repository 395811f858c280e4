/*
 * A scalar field holding a plan's work value as a string.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface PlanWorkField extends ScalarField<String> {

}
