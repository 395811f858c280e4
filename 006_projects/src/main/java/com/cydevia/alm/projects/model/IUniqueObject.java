package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A persistent object with an id unique within its project.
 */
public interface IUniqueObject extends IPObject {

    /**
     * Unique only within one project, so identifying an object across projects also needs
     * getProjectId.
     */
    String getId();

    IProject getProject();

    /** The id of the project the object belongs to, or null outside any project. */
    String getProjectId();
}
