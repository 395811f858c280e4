/*
 * Chainable date renderer options. Each setting comes both as a boolean form and as a no-argument
 * form, and every call returns the renderer so calls can be strung together.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface DateFieldRenderer extends Renderer<DateFieldRenderer> {

    @NotNull
    public DateFieldRenderer withZeroTime(boolean zeroTime);

    @NotNull
    public DateFieldRenderer withZeroTime();
    
    @NotNull
    public DateFieldRenderer withTimeDifference(boolean timeDifference);

    @NotNull
    public DateFieldRenderer withTimeDifference();
    
    
}
