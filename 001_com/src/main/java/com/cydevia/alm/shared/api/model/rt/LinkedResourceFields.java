/*
 * Lists the typed, non-null fields of a linked resource. Nine are plain string fields and two are
 * position fields, each with its own renderer and an optional line number. The last holds a model
 * object taken from a revision.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.ModelObjectField;
import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EmptyMethod")
public interface LinkedResourceFields extends Fields {

    @NotNull
    StringField role();

    @NotNull
    StringField fileName();

    @NotNull
    StringField branch();

    @NotNull
    StringField location();

    @NotNull
    StringField message();

    @NotNull
    StringField element();

    @NotNull
    StringField repositoryId();

    @NotNull
    StringField parserId();

    @NotNull
    StringField category();

    /**
     * Position fields extend StringField, so code that treats every field here as a string still
     * accepts them.
     */
    @NotNull
    LinkedResourcePositionField elementPosition();

    @NotNull
    LinkedResourcePositionField linkPosition();

    @NotNull
    ModelObjectField objectFromRevision();

}
