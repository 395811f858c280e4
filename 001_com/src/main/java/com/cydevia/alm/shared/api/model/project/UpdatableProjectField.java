/*
 * Writable single-project field that uses ProjectReference as its reference type and
 * ProjectSelector<Project> as its selector.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatableProjectField extends ProjectField,
        UpdatableObjectReferenceField<Project, ProjectReference, ProjectSelector<Project>> {

}
