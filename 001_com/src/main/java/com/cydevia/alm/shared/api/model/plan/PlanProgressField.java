/*
 * The field type that PlanFields._progress returns; it adds no members of its own to Field.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.Field;

public interface PlanProgressField extends Field {
}
