/*
 * Extends an enum option with two conversions into a non-null SharedEnumOptionItem, a general one
 * and one for the defined case.
 */
package com.cydevia.alm.shared.api.model.eo.internal;

import com.cydevia.alm.shared.api.model.eo.EnumOption;

import org.jetbrains.annotations.NotNull;

public interface InternalEnumOption extends EnumOption {
    
    @NotNull
    SharedEnumOptionItem asSharedItem();
    
    
    @NotNull
    SharedEnumOptionItem asSharedItemForDefined();
    
    
}
