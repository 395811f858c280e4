/*
 * Base contract for every model field. A field has a non-null id, label and description, a state
 * analyzer from is(), permissions from can(), and a renderer. compareWith yields the differences
 * against another field. Subtypes narrow render() to their own renderer types.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface Field extends CanRender<Renderer<? extends Renderer>> {
    
    @NotNull
    public String id();
    
    
    @NotNull
    public String label();
    
    
    @NotNull
    public String description();
    
    
    @NotNull
    public ReadOnlyFieldStateAnalyzer is();
    
    
    @NotNull
    public FieldPermissions can();
    

    @Override
    @NotNull
    public Renderer<? extends Renderer> render();
    
    
    @NotNull
    public FieldDifferences compareWith(@NotNull Field other);
    
    
}
