package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.model.IProject;

/**
 * The class that represents a plan project.
 * 
 */
public class PlanProject implements IPlanProject {

    /**
     * The Cydevia project that is the base for the current plan project.
     */
    private final IProject cydeviaProject;

    /**
     * Creates an instance of <code>PlanProject</code>.
     * 
     * @param cydeviaProject
     *            the Cydevia project that is the base of the current plan
     *            project.
     */
    public PlanProject(IProject cydeviaProject) {
        this.cydeviaProject = cydeviaProject;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlanProject#getName()
     */
    @Override
    public String getName() {
        // Falls back to the ID when the project cannot be resolved or its name is null or empty,
        // so the name is never empty while the ID is non-empty.
        if (cydeviaProject.isUnresolvable()) {
            return getId();
        }
        String name = cydeviaProject.getName();
        if (name != null && name.length() > 0) {
            return name;
        }
        return getId();
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlanProject#getId()
     */
    @Override
    public String getId() {
        return cydeviaProject.getLocalId().getObjectName();
    }
}
