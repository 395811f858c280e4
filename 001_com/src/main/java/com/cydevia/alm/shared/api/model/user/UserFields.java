/*
 * Typed, non-null accessors for each field of a user: id, name, description, email, initials,
 * avatar file name and home page content. UserFieldsEnum maps constant names onto these same
 * accessors.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;

public interface UserFields extends Fields {

    @NotNull
    IdField id();
    
    @NotNull
    StringField name();

    @NotNull
    PlainTextField description();

    @NotNull
    StringField email();

    @NotNull
    StringField initials();

    @NotNull
    AvatarField avatarFileName();

    @NotNull
    RichTextField homePageContent();
}
