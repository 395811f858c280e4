/*
 * Lists the typed fields an enum option exposes: id, name and opposite name, icon URL, color,
 * description, column width, and the hidden, default and parent flags. EnumOptionFieldsEnum maps
 * one constant to each accessor.
 */
package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;

public interface EnumOptionFields extends Fields {

    @NotNull
    IdField id();

    @NotNull
    StringField name();

    @NotNull
    StringField oppositeName();

    @NotNull
    IconUrlField iconURL();

    @NotNull
    StringField color();

    @NotNull
    StringField description();

    @NotNull
    BooleanField hidden();

    @NotNull
    BooleanField defaultOption();

    @NotNull
    BooleanField parent();

    @NotNull
    StringField columnWidth();

    // TODO add all other fields
}
