/*
 * A field that holds a sequence of planning constraints.
 */
package com.cydevia.alm.shared.api.model.pc;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface PlanningConstraintsField extends IterableField<PlanningConstraint> {

}
