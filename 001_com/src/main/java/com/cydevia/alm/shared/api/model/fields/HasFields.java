/*
 * Implemented by types that expose a non-null Fields set through fields().
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface HasFields {
    
    @NotNull
    public Fields fields();
    
    
}
