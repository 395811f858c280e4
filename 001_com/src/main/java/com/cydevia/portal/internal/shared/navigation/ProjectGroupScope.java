package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

/**
 * Scope of a project group, given by its path; the empty path is the root group holding all
 * projects.
 */
public class ProjectGroupScope implements IScope {

    protected String projectGroupPath;

    public ProjectGroupScope() {
        this("");
    }

    public ProjectGroupScope(String projectGroupPath) {
        // Null becomes the empty path, so the constructors never leave the path null; hashCode
        // relies on that.
        this.projectGroupPath = projectGroupPath == null ? "" : projectGroupPath;
    }

    @Override
    public String getProjectGroupPath() {
        return projectGroupPath;
    }

    @Override
    public String getProjectId() {
        // A group scope belongs to no project, so the project-level getters give null or false.
        return null;
    }

    @Override
    public String getDSPath() {
        return null;
    }

    @Override
    public boolean isDSFolder() {
        return false;
    }

    @Override
    public boolean isSourceCodeFolder() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProjectGroupScope) {
            // Only the path counts, so an instance of a subclass with the same path is equal too.
            return JSSharedUtil.areEqual(projectGroupPath, ((ProjectGroupScope) obj).projectGroupPath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return projectGroupPath.hashCode();
    }

    @Override
    public String toString() {
        return "ProjectGroupScope " + projectGroupPath;
    }
}
