/*
 * Maps a context id and a report file name to a location in the reports repository, under a
 * work_reports folder of the matching project or project group.
 */
package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public class WorkReportsLocationHandler implements IReportsLocationHandler {

    private static final String WORK_REPORTS_DIR = "work_reports";

    private IProjectService projectService;
    private IReportsRepository reportsRepository;

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setReportsRepository(IReportsRepository repository) {
        this.reportsRepository = repository;
    }

    /**
     * Tries the context as a project first and then as a project group, and casts either result to
     * IGroupEntity to find its reports folder. A context that is neither throws
     * IllegalArgumentException.
     */
    @Override
    public ILocation getReportsLocation(IContextId contextId) {
        Object projectForContextId = this.projectService.getProjectForContextId(contextId);
        if (projectForContextId == null) {
            projectForContextId = this.projectService.getProjectGroupForContextId(contextId);
        }
        if (projectForContextId == null) {
            throw new IllegalArgumentException("contextId does not represent project or project group: " + contextId);
        }
        ILocation location = this.reportsRepository.getGroupEntityReportsLocation((IGroupEntity) projectForContextId);
        return this.reportsRepository.getFolderReportsLocation(location).append(WORK_REPORTS_DIR);
    }

    @Override
    public ILocation getReportLocation(IContextId contextId, String fileName) {
        checkFileName(fileName);
        return getReportsLocation(contextId).append(fileName);
    }

    /**
     * Rejects null, empty, . and .., and any name containing a slash, a backslash or a NUL
     * character, so the appended name stays a single entry inside the work_reports folder.
     */
    private static void checkFileName(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")
                || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid work report file name: " + fileName);
        }
    }

    @Override
    public IReportsRepository getReportsRepository() {
        return this.reportsRepository;
    }
}
