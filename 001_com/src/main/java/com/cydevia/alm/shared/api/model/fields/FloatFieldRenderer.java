/*
 * Chainable float renderer; withFormat takes a non-null format string and returns the renderer.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface FloatFieldRenderer extends Renderer<FloatFieldRenderer> {

    @NotNull
    public FloatFieldRenderer withFormat(@NotNull String format);
    
    
}
