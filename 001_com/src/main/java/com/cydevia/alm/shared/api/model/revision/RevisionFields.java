/*
 * Accessors for a revision's fields: id, author, creation time, message, repository name and an
 * internal-commit flag.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface RevisionFields extends Fields {
    @NotNull
    IdField id();

    @NotNull
    UserField author();

    /**
     * Uses DateField, while the project start and finish use DateOnlyField.
     */
    @NotNull
    DateField created();

    @NotNull
    StringField message();

    @NotNull
    StringField repositoryName();

    @NotNull
    BooleanField internalCommit();

}
