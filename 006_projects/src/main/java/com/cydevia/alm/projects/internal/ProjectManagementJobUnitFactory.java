/*
 * Defines a job that changes a project's status in the repository in up to three ordered steps:
 * unmark the project, move its folder (copying its access rights along), then mark a location as
 * the project. The factory holds the project, transaction and repository services, which arrive
 * through setters, and describes the job's parameters. Each job unit it creates is an inner
 * instance that reaches those services through the factory's package-level getters. Each step runs
 * in its own transaction, and cancellation is checked before each step.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectLifecycleManager;
import com.cydevia.alm.projects.IProjectManagementJobUnit;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.LocationJobParameter;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProjectManagementJobUnitFactory implements IJobUnitFactory {

    /**
     * The label is looked up once, when the class is loaded, and is shared by every descriptor
     * this factory builds.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.project.management"); //$NON-NLS-1$

    private IProjectService projectService;
    private ITransactionService transactionService;
    private IRepositoryService repositoryService;

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // Passing this factory as the creator gives the unit access to the services set on it, so
        // those setters must be called before the unit runs.
        return new ProjectManagementJobUnit(name, this);
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);

        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String", String.class); //$NON-NLS-1$
        JobParameterPrimitiveType booleanType = new JobParameterPrimitiveType("Boolean", Boolean.class); //$NON-NLS-1$

        // Only the project id is required; the boolean flags all default to false, so a job given
        // just a project id does nothing but report success.
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "project", "Project Id", stringType).setRequired(true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        desc.addParameter(new LocationJobParameter(desc.getRootParameterGroup(), "location", "Project Folder Location")); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "unmark", "Unmark Project?", booleanType).setDefaultValue(Boolean.FALSE)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "mark", "Mark Project?", booleanType).setDefaultValue(Boolean.FALSE)); //$NON-NLS-1$ //$NON-NLS-2$
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "moveFolder", "Move Project Folder?", booleanType).setDefaultValue(Boolean.FALSE)); //$NON-NLS-1$ //$NON-NLS-2$

        return desc;
    }

    @Override
    public String getName() {
        // This fixed name identifies the factory and is also handed to each unit it creates as
        // that unit's name.
        return "project.management"; //$NON-NLS-1$
    }

    public void setProjectService(IProjectService projectService) {
        if (projectService == null) {
            throw new IllegalArgumentException("projectService is null"); //$NON-NLS-1$
        }
        this.projectService = projectService;
    }

    /**
     * Dereferences projectService directly, so calling this before setProjectService throws a
     * NullPointerException.
     */
    IProjectLifecycleManager getProjectLifecycleManager() {
        return this.projectService.getLifecycleManager();
    }

    IProjectService getProjectService() {
        return this.projectService;
    }

    public void setTransactionService(ITransactionService transactionService) {
        if (transactionService == null) {
            throw new IllegalArgumentException("transactionService is null"); //$NON-NLS-1$
        }
        this.transactionService = transactionService;
    }

    ITransactionService getTransactionService() {
        return this.transactionService;
    }

    public void setRepositoryService(IRepositoryService repositoryService) {
        if (repositoryService == null) {
            throw new IllegalArgumentException("repositoryService is null"); //$NON-NLS-1$
        }
        this.repositoryService = repositoryService;
    }

    IRepositoryService getRepositoryService() {
        return this.repositoryService;
    }

    /**
     * Options are set through the setters, checked by activate and carried out by runInternal;
     * templateId and templateParameters have no descriptor parameter here and can be set only
     * through their setters.
     */
    private final class ProjectManagementJobUnit extends AbstractJobUnit implements IProjectManagementJobUnit {

        public ProjectManagementJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        private String project;
        private ILocation location = null;
        private boolean unmark = false;
        private boolean mark = false;
        private boolean moveFolder = false;
        private String templateId = null;
        private Map<String, String> templateParameters = null;

        @Override
        public void activate() throws GenericJobException {
            super.activate();
            // A project id is always needed, and a location is needed whenever marking is
            // requested, because marking targets that location.
            if (project == null) {
                throw new GenericJobException("setProject() was not called"); //$NON-NLS-1$
            }
            if (mark) {
                if (location == null) {
                    throw new GenericJobException("setLocation() was not called, but setMark(true) was"); //$NON-NLS-1$
                }
            }
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            // A total of 0 is passed here, although each completed step still reports one unit
            // through worked(1).
            progress.beginTask(getName(), 0);
            try {
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                // This stays null unless the folder move is requested, and it is read only in that
                // case; the move also requires unmark, so this is filled before the move step
                // runs.
                ILocation origLocation = null;
                if (unmark) {
                    getLogger().info("Unmarking project '" + project + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                    getTransactionService().beginTx();
                    // The flag turns false only after the step succeeds, so any exception inside
                    // the try makes endTx roll the step back.
                    boolean rollback = true;
                    try {
                        // The old location is read inside the same transaction and before
                        // unmarking, while the project still resolves by its id.
                        if (shouldMoveFolder()) {
                            origLocation = getProjectService().getProject(project).getLocation();
                        }
                        getProjectLifecycleManager().unmarkProject(project);
                        rollback = false;
                    } finally {
                        getTransactionService().endTx(rollback);
                    }
                    getLogger().info("Project '" + project + "' unmarked"); //$NON-NLS-1$ //$NON-NLS-2$
                    progress.worked(1);
                }

                // Each step has its own transaction, so cancelling or failing here does not roll
                // back the unmark that has already ended.
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }

                if (shouldMoveFolder()) {
                    getLogger().info("Moving folder '" + origLocation.getLocationPath() + " to '" + location.getLocationPath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    getTransactionService().beginTx();
                    boolean rollback = true;
                    try {
                        // The parent folders of the target are created first so that the move has
                        // an existing destination parent.
                        getRepositoryService().getConnection(location).makeFolders(location.getParentLocation());
                        getRepositoryService().getConnection(origLocation).move(origLocation, location, false);
                        // Access rights are copied inside the same transaction as the move, so a
                        // failure while copying rolls the move back too.
                        moveAccessRights(origLocation, location);
                        rollback = false;
                    } finally {
                        getTransactionService().endTx(rollback);
                    }
                    getLogger().info("Folder '" + origLocation.getLocationPath() + " moved to '" + location.getLocationPath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    progress.worked(1);
                }

                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }

                if (mark) {
                    getTransactionService().beginTx();
                    boolean rollback = true;
                    try {
                        getLogger().info("Marking location '" + location.getLocationPath() + "' as project '" + project + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // A null template parameter map is replaced with an empty map, so the
                        // lifecycle manager never receives null.
                        getProjectLifecycleManager().markAsProject(location, project, templateId, templateParameters != null ? templateParameters : (Map<String, String>) Collections.EMPTY_MAP);
                        getLogger().info("Project '" + project + "' marked"); //$NON-NLS-1$ //$NON-NLS-2$
                        // Progress is reported before the flag is cleared, so an exception from
                        // worked(1) would still roll back the marking.
                        progress.worked(1);
                        rollback = false;
                    } finally {
                        getTransactionService().endTx(rollback);
                    }
                }

                return getStatusOK(null);
            } catch (Exception e) {
                // Any exception from any step becomes a failed status instead of escaping the job,
                // and steps finished before it stay in place.
                return getStatusFailed(e.getLocalizedMessage(), e);
            } finally {
                // The monitor is closed on every path, including the early returns for
                // cancellation.
                progress.done();
            }
        }

        // Copies the ACL rights of every section below the original location to the matching path below the new location.
        private void moveAccessRights(@NotNull ILocation originalLocation, @NotNull ILocation projectLocation) {
            // Pairs are gathered first and copied after the scan ends, so copying never runs while
            // sections are still being listed, and the LinkedHashMap keeps the order in which
            // sections were found.
            final Map<String, String> changed = new LinkedHashMap<>();
            final IAuthenticationSource authSource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
            for (String oldPath : authSource.getAllSections()) {
                if (oldPath != null) {
                    final ILocation oldLocation = Location.getLocation(oldPath);
                    // Sections whose path has no components matching the original location are
                    // left alone, as are null section paths.
                    if (oldLocation.containsComponentSequence(originalLocation.getComponents())) {
                        // Every occurrence of the old path string is replaced; for example, with
                        // an original of /a/b and a new location of /c/b, section /a/b/x maps to
                        // /c/b/x.
                        final String newPath = oldPath.replace(originalLocation.getLocationPath(), projectLocation.getLocationPath());
                        changed.put(oldPath, newPath);
                    }
                }
            }
            for (Map.Entry<String, String> entry : changed.entrySet()) {
                authSource.copyACLRights(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getWorkLength() {
            // Counts one unit per step that will run; with unmark, mark and moveFolder all true
            // this gives 3, and with only mark true it gives 1.
            return (unmark ? 1 : 0) + (mark ? 1 : 0) + (shouldMoveFolder() ? 1 : 0);
        }

        @Override
        public void setLocation(ILocation location) {
            if (location == null) {
                throw new IllegalArgumentException("location is null"); //$NON-NLS-1$
            }
            this.location = location;
        }

        @Override
        public void setMark(boolean mark) {
            this.mark = mark;
        }

        @Override
        public void setProject(String projectId) {
            if (projectId == null) {
                throw new IllegalArgumentException("projectId is null"); //$NON-NLS-1$
            }
            this.project = projectId;
        }

        @Override
        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        @Override
        public void setTemplateParameters(Map<String, String> parameters) {
            // The map is stored as given and read later, when runInternal passes it to
            // markAsProject.
            this.templateParameters = parameters;
        }

        @Override
        public void setUnmark(boolean unmark) {
            this.unmark = unmark;
        }

        @Override
        public void setMoveFolder(boolean moveFolder) {
            this.moveFolder = moveFolder;
        }

        private boolean shouldMoveFolder() {
            // A move happens only when all three flags are set, because the old location comes
            // from the unmark step and the new one from the mark step.
            if (unmark && mark && moveFolder) {
                return true;
            } else {
                return false;
            }
        }

    }
}
