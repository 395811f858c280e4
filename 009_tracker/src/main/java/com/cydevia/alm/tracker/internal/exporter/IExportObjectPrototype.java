/*
 * Describes exported fields by id, giving each field's type and label, together with a main
 * project id.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.subterra.base.data.model.IType;

public interface IExportObjectPrototype {

    String getMainProjectId();

    IType getFieldType(String fieldId);

    String getFieldLabel(String fieldId);

}
