/*
 * Gives the type and value of one exported object's fields, looked up by field id.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.subterra.base.data.model.IType;

public interface IExportObject {
    
    IType getType(String fieldId);

    Object getValue(String fieldId);
    
}
