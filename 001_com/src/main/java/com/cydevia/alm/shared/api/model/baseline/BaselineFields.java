package com.cydevia.alm.shared.api.model.baseline;

import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of a baseline; BaselineFieldsEnum has one constant for each, named after its method.
 */
public interface BaselineFields extends Fields {

    @NotNull
    IdField id();

    @NotNull
    StringField name();

    /**
     * Revision the baseline was taken at.
     */
    @NotNull
    StringField baseRevision();

    /**
     * The project the baseline belongs to.
     */
    @NotNull
    ProjectField project();
}
