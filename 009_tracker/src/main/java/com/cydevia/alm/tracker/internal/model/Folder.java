package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IProject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A space (folder) of documents and pages; the title comes from the space's home page, if any.
 */
public class Folder implements IFolder {

    @NotNull
    private final String name;
    @Nullable
    private final String title;
    @Nullable
    private final IProject project;

    public Folder(@NotNull String name, @Nullable String title, @Nullable IProject project) {
        this.name = name;
        this.title = title;
        this.project = project;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public String getTitle() {
        return title;
    }

    @Override
    @NotNull
    public String getTitleOrName() {
        // With a non-null name, this is never null. An empty title is returned as it is.
        return title != null ? title : name;
    }

    @Override
    @Nullable
    public IProject getProject() {
        return project;
    }

    @Override
    public String toString() {
        // Shows the title when there is one, else the name.
        return getTitleOrName();
    }
}
