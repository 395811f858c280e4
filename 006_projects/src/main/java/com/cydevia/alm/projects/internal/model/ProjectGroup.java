/*
 * Models a group of projects that can nest child groups, with its members held in the "projects"
 * and "groups" values. The sorted views do not sort in memory. They build an OR query naming each
 * member and let the data service search for the members and order them by name. The deep views
 * gather projects depth first, taking this group's own projects before those of each child group
 * in turn.
 */
package com.cydevia.alm.projects.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectGroup extends PObject implements IProjectGroup {

    public ProjectGroup(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public ProjectGroup(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public ProjectGroup(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public IPObjectList getContainedProjects()
    {
        return (IPObjectList) getValue("projects");
    }

    /**
     * Builds a query such as "id:alpha OR id:beta" from the object names of the contained projects
     * and searches Project instances ordered by "name". With no projects, it returns the stored
     * list itself instead of searching.
     */
    public IPObjectList getSortedContainedProjects()
    {
        IPObjectList containedProjects = getContainedProjects();
        if (containedProjects.size() == 0)
            return containedProjects;

        StringBuffer ids = new StringBuffer();
        // Puts " OR " between terms but not before the first one.
        boolean first = true;
        Iterator iter = containedProjects.iterator();
        while (iter.hasNext()) {
            IProject project = (IProject) iter.next();
            if (first) {
                first = false;
            } else {
                ids.append(" OR ");
            }
            ids.append("id");
            ids.append(":");
            ids.append(project.getLocalId().getObjectName());
        }
        return getDataSvc().searchInstances("Project", ids.toString(), "name");
    }

    public IPObjectList getContainedGroups()
    {
        return (IPObjectList) getValue("groups");
    }

    /**
     * Returns the projects of this group and of all nested groups in traversal order, without
     * sorting.
     */
    public IPObjectList getDeepContainedProjects()
    {
        List projects = new ArrayList();
        fillDeepContainedProjects(projects);
        return (IPObjectList) new PObjectList(getDataSvc(), projects);
    }

    /**
     * Like getSortedContainedProjects, an empty list is returned as is when there are no projects,
     * since an empty query would not select nothing.
     */
    public IPObjectList getSortedDeepContainedProjects()
    {
        List projects = new ArrayList();
        fillDeepContainedProjects(projects);
        if (projects.isEmpty())
            return (IPObjectList) new PObjectList(getDataSvc(), projects);

        // Builds the same id query as getSortedContainedProjects, but over the collected deep
        // list, so the result is a fresh search ordered by name rather than in traversal order.
        StringBuffer ids = new StringBuffer();
        boolean first = true;
        Iterator iter = projects.iterator();
        while (iter.hasNext()) {
            IProject project = (IProject) iter.next();
            if (first) {
                first = false;
            } else {
                ids.append(" OR ");
            }
            ids.append("id");
            ids.append(":");
            ids.append(project.getLocalId().getObjectName());
        }
        return getDataSvc().searchInstances("Project", ids.toString(), "name");
    }

    /**
     * Appends to the caller's list rather than replacing it, so one list collects results across
     * the whole recursion. Each child group must be a ProjectGroup because of the cast, and the
     * recursion goes as deep as the nesting.
     */
    private void fillDeepContainedProjects(List result)
    {
        result.addAll(getContainedProjects());
        IPObjectList groups = getContainedGroups();
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            ProjectGroup childGroup = (ProjectGroup) iter.next();
            childGroup.fillDeepContainedProjects(result);
        }
    }

    public String getName() {
        return (String) getValue("name");
    }

    public IProjectGroup getParentProjectGroup() {
        return (IProjectGroup) getValue("parent");
    }

    public ILocation getLocation() {
        return (ILocation) getValue("location");
    }

    public IPObjectList getSortedContainedGroups()
    {
        IPObjectList unsorted = getContainedGroups();
        if (unsorted.isEmpty()) {
            return unsorted;
        }

        // Groups are matched by quoted name rather than by id, for example name:"Web" OR
        // name:"Core", so the search is not limited to this group's children. The retainAll below
        // then drops every result that is not one of them, while keeping the name order.
        StringBuilder query = new StringBuilder();
        boolean first = true;
        Iterator iter = unsorted.iterator();
        while (iter.hasNext()) {
            IProjectGroup group = (IProjectGroup)iter.next();
            if (first) {
                first = false;
            } else {
                query.append(" OR ");
            }
            query.append("name");
            query.append(":\"");
            query.append(group.getName());
            query.append('"');
        }
        // load the groups sorted by name
        IPObjectList sorted = getDataSvc().searchInstances("ProjectGroup", query.toString(), "name");

        // create sorted copy that can be manipulated
        IPObjectList sortedMutable = (IPObjectList) new PObjectList(sorted.getDataService(), new ArrayList(sorted));
        // remove all items that are not in unsorted list
        sortedMutable.retainAll(unsorted);
        
        return sortedMutable;
    }
}
