package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IFolder;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by objects placed in a folder; the parent folder is never null.
 */
public interface IFolderItem {
    
    /**
     * Returns the parent folder which contains the item.
     * 
     * @return The parent folder
     */
    @NotNull
    IFolder getFolder();
}
