/*
 * Field reference field that can also be written as an updatable string field.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableFieldReferenceField extends FieldReferenceField, UpdatableStringField {

    
	
}
