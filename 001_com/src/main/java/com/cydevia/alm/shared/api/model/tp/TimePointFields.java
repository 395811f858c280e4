/*
 * Groups the read-only field accessors of a time point: identity, owning project, text, two
 * date-only dates and a closed flag. UpdatableTimePointFields narrows five of them to writable
 * types.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;

import org.jetbrains.annotations.NotNull;

public interface TimePointFields extends Fields {

    @NotNull
    IdField id();

    @NotNull
    ProjectField project();

    @NotNull
    StringField name();

    @NotNull
    PlainTextField description();

    @NotNull
    DateOnlyField time();

    @NotNull
    DateOnlyField earliestPlannedStart();

    @NotNull
    BooleanField closed();

}
