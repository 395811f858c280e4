/*
 * Result of Field.compareWith: holds both compared fields, offers a renderer for each side, and
 * has an isEmpty test.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface FieldDifferences {
    
    public boolean isEmpty();
    
    
    @NotNull
    public Field leftField();
    
    
    @NotNull
    public Field rightField();

    
    @NotNull
    public Renderer<? extends Renderer> renderLeft();
    
    @NotNull
    public Renderer<? extends Renderer> renderRight();
    
    
}
