/*
 * Field whose value is a non-null string returned by get.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface IdField extends Field {
    
    @NotNull
    public String get();
    
    
}
