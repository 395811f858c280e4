/*
 * A field whose value is an iterable of plans.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface PlansField extends IterableField<Plan> {
}
