/*
 * Runs a check once for each project reached from the given context, rather than once for the
 * whole scope. getProjects resolves the context to one of three sets: the project whose context ID
 * matches, every project deeply contained in a matching project group, or an empty list. check
 * then calls checkProject on each project and joins all the returned messages into one list. An
 * exception from one project becomes a single error message, so the remaining projects are still
 * checked. projectService must be set before check is called.
 */
package com.cydevia.alm.checker;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class which integrates several helpful methods to simplify implementation of {@link IChecker} which checks on
 * project basis.
 */
public abstract class AbstractProjectChecker implements IChecker {

    /**
     * Must be injected through setProjectService before check runs, because getProjects
     * dereferences it unguarded.
     */
    protected IProjectService projectService;

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    /**
     * Returns true for every scope, so the checker runs wherever it is registered; subclasses may
     * override this to narrow it.
     */
    public boolean isApplicable(IContext context) {
        return true;
    }

    public List check(IContext context, ILogger logger) {
        IPObjectList projects = getProjects(context);
        List messages = new ArrayList();
        for (Iterator iter = projects.iterator(); iter.hasNext();) {
            IProject project = (IProject) iter.next();
            logger.info("Checking project: " + project.getId());
            List submessages;
            try {
                submessages = checkProject(project, logger);
            } catch (Exception e) {
                logger.error("Check of project " + project.getId() + " threw exception: " + e.getMessage(), e);
                // The hint is null, and if the exception has no message the subject ends in the
                // text "null".
                Message msg =
                        new Message(Message.SEVERITY_ERROR, "Check of project " + project.getId()
                                + " threw exception: " + e.getMessage(), null);
                submessages = Collections.singletonList(msg);
            }
            // The result of checkProject must not be null: this addAll is outside the try block,
            // so a null aborts the whole check.
            messages.addAll(submessages);
        }
        return messages;
    }

    /**
     * A project match is tried first, so a context ID that resolves to both a project and a group
     * yields only that project.
     */
    private IPObjectList getProjects(IContext scope) {
        IProject project = projectService.getProjectForContextId(scope.getId());
        if (project != null) {
            return new PObjectList(projectService.getDataService(), Collections.singletonList(project), true);
        }
        IProjectGroup projectGroup = projectService.getProjectGroupForContextId(scope.getId());
        if (projectGroup != null) {
            return projectGroup.getDeepContainedProjects();
        }
        return new PObjectList(projectService.getDataService(), Collections.EMPTY_LIST, true);
    }

    protected abstract List checkProject(IProject project, ILogger logger);

}
