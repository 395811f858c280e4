/*
 * Finds one folder by space and folder id, or lists the folders of a space; the space id may be
 * null, and both lookups promise non-null results.
 */
package com.cydevia.alm.projects.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IFolderManager {

    static final String DEFAULT_SPACE = "_default";

    @NotNull
    public IFolder getFolder(@Nullable String spaceId, @NotNull String folderId);
    
    @NotNull
    public List<IFolder> getFolders(@Nullable String spaceId);
    
}
