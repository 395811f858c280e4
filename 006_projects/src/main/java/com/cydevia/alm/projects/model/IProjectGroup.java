package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObjectList;

/**
 * A group of projects and nested project groups, standing for a repository folder that holds
 * projects.
 */
public interface IProjectGroup extends IGroupEntity {

    /**
     * Must equal the prototype name project groups are registered under with the data service.
     */
    public static final String PROTO = "ProjectGroup";

    String getName();

    IProjectGroup getParentProjectGroup();

    /**
     * Only projects directly in this group; getDeepContainedProjects also covers nested groups.
     */
    IPObjectList getContainedProjects();

    IPObjectList getSortedContainedProjects();

    IPObjectList getContainedGroups();

    IPObjectList getSortedContainedGroups();

    /** The projects of this group and of all groups below it. */
    IPObjectList getDeepContainedProjects();

    IPObjectList getSortedDeepContainedProjects();
}
