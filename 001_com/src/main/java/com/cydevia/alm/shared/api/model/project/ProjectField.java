/*
 * Scalar field whose value is a single Project.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface ProjectField extends ScalarField<Project> {

}
