/*
 * Describes a work item query with an optional project and document, and filter and query strings
 * declared non-null.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkItemsQuery {

    @Nullable
    public String getProjectId();
    
    @Nullable
    public IModule getDocument();
    
    @NotNull
    public String getFilter();
    
    @NotNull
    public String getQuery();

}
