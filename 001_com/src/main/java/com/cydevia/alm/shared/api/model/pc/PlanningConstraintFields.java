/*
 * The typed fields of a planning constraint: a date field and an enum-option field for the
 * constraint.
 */
package com.cydevia.alm.shared.api.model.pc;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;

import org.jetbrains.annotations.NotNull;

public interface PlanningConstraintFields extends Fields {

    @NotNull
    DateField date();

    @NotNull
    EnumOptionField constraint();

}
