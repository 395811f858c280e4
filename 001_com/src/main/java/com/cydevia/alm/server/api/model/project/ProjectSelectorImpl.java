/*
 * Selects a project by path, id or old-API object and passes the resulting ProjectReference to the
 * subclass's reference method, which decides what is returned. path and oldApiObject both end in
 * id, which builds the reference from the revision set on the selector.
 */
package com.cydevia.alm.server.api.model.project;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.ProjectSelector;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectSelectorImpl<T> extends ModelObjectSelectorImpl<T, ProjectSelector<T>, ProjectReference> implements ProjectSelector<T> {
    @Override
    @NotNull
    public T path(@NotNull String path) {
        ProjectReference reference = ProjectReference.fromPath(path);
        return this.id(reference.id());
    }

    @Override
    @NotNull
    public T id(@NotNull String id) {
        checkFinished();
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        // The selector is marked finished before reference is called; the reference carries the
        // revision set earlier and no actual revision.
        finished = true;
        return reference(new ProjectReference(id, revision, null));
    }

    @Override
    @NotNull
    @GwtIncompatible
    public T oldApiObject(@NotNull IPObject object) {
        IProject project = (IProject) object;
        // The revision must be set before id, because id reads it when it builds the reference.
        return revision(project.getRevision()).id(project.getId());
    }
}
