/*
 * Exposes a folder's name, title and owning project URI through a small read-only object, reading
 * each value from the wrapped folder on every call.
 */
package com.cydevia.alm.ws.encoding.folder;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderWrapper {
    
    @NotNull
    private IFolder delegate;
    
    public FolderWrapper(@NotNull IFolder delegate) {
        this.delegate = delegate;
    }
    
    @Nullable
    public SubterraURI getProjectURI() {
        // A folder with no project yields a null URI instead of failing.
        IProject project = delegate.getProject();
        return project != null ? project.getUri() : null;
    }
    
    @NotNull
    public String getName() {
        return delegate.getName();
    }
    
    @Nullable
    public String getTitle() {
        return delegate.getTitle();
    }
    
    @NotNull
    public String getTitleOrName() {
        return delegate.getTitleOrName();
    }
}
