/*
 * Read-only view of a folder with a required name, an optional title, a non-null display label and
 * an optional owning project.
 */
package com.cydevia.alm.projects.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IFolder {

    @NotNull
    public String getName();
    
    @Nullable
    public String getTitle();

    public @NotNull String getTitleOrName();
    
    @Nullable
    public IProject getProject();
    
}
