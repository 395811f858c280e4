/*
 * Narrows four of the UserFields accessors to updatable field types: name and initials become
 * updatable strings, description plain text and homePageContent rich text. Id, email and
 * avatarFileName keep their read-only types.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

public interface UpdatableUserFields extends UserFields {

    @Override
    @NotNull
    UpdatableStringField name();

    @Override
    @NotNull
    UpdatablePlainTextField description();

    @Override
    @NotNull
    UpdatableStringField initials();
    
    @Override
    @NotNull
    UpdatableRichTextField homePageContent();

}
