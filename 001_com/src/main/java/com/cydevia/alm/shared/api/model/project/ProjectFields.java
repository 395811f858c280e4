/*
 * Read-only accessors for a project's fields: id, name, description, group, lead, active flag, and
 * start and finish dates. UpdatableProjectFields narrows some of them to writable types.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface ProjectFields extends Fields {
    @NotNull
    IdField id();

    @NotNull
    StringField name();

    @NotNull
    PlainTextField description();

    /**
     * Typed only as a plain Field, while every other accessor here returns a specific field type.
     */
    @NotNull
    Field projectGroup();

    @NotNull
    UserField lead();

    @NotNull
    BooleanField active();

    /**
     * Start and finish are date-only fields, so they carry no time of day.
     */
    @NotNull
    DateOnlyField start();

    @NotNull
    DateOnlyField finish();

}
