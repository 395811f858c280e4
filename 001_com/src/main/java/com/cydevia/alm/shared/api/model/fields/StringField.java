/*
 * Scalar String field that narrows get and getIfCan to non-null results, so callers need no null
 * check.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface StringField extends ScalarField<String> {
    
    @NotNull
    @Override
    public String get();
    
    
    @NotNull
    @Override
    public String getIfCan();

    
}
