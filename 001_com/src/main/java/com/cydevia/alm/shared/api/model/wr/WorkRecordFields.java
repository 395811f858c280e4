/*
 * Typed accessors for the fields of a work record: its id, project, user, a date without time,
 * time spent, comment text and a type chosen from an enumeration.
 */
package com.cydevia.alm.shared.api.model.wr;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.DurationField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

/**
 * Each accessor has a matching constant in WorkRecordFieldsEnum that calls it; keep both lists in
 * step when adding a field.
 */
public interface WorkRecordFields extends Fields {

    @NotNull
    public IdField id();

    @NotNull
    public ProjectField project();

    @NotNull
    public UserField user();

    @NotNull
    public DateOnlyField date();

    @NotNull
    public DurationField timeSpent();

    @NotNull
    public StringField comment();

    @NotNull
    public EnumOptionField type();

}
