/*
 * Extends an enumeration with a conversion into a non-null SharedEnumerationItem.
 */
package com.cydevia.alm.shared.api.model.eo.internal;

import com.cydevia.alm.shared.api.model.eo.Enumeration;

import org.jetbrains.annotations.NotNull;

public interface InternalEnumeration extends Enumeration {
    
    @NotNull
    SharedEnumerationItem asSharedItem();
    
    
}
