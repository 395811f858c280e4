package com.cydevia.alm.projects.model;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;

/**
 * A project: a repository folder marked as project, with its own context.
 */
public interface IProject extends IGroupEntity {

    /**
     * Must equal the prototype name projects are registered under with the data service.
     */
    public static final String PROTO = "Project";

    /** The project id, which is also the name of the project's context. */
    String getId();

    String getName();

    void setName(String name);

    Text getDescription();

    void setDescription(Text description);

    IUser getLead();

    void setLead(IUser lead);

    boolean isActive();

    void setActive(boolean active);

    /**
     * For a project folder directly under the repository root this is the root project group.
     */
    IProjectGroup getProjectGroup();

    /** Work records dated on or before this date can no longer be changed; null for none. */
    DateOnly getLockWorkRecordsDate();

    void setLockWorkRecordsDate(DateOnly date);
}
