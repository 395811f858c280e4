/*
 * String field that also returns a non-null referencedFieldLabel.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface FieldReferenceField extends StringField {
    
    @NotNull
    public String referencedFieldLabel();
    
    
}
