/*
 * Permission checks for a tracker project: creating work items by type, and reading or creating
 * documents, wiki pages and rich pages within a space whose id may be null.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObjectPermissions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITrackerProjectPermissions extends IPObjectPermissions {

    boolean createWorkItemOfType(@NotNull final String typeId);
    
    @NotNull Collection<ITypeOpt> createWorkItemOfTypes();
    
    boolean readDocument(@Nullable final String spaceId);
    
    boolean createDocument(@Nullable final String spaceId);
    
    boolean createWikiPage(@Nullable final String spaceId);
    
    boolean createRichPage(@Nullable final String spaceId);
    
}
