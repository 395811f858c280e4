/*
 * Field holding an iterable collection of projects.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface ProjectsField extends IterableField<Project> {

}
