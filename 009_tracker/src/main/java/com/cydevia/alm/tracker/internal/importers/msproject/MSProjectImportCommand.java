/*
 * Imports a project-plan XML document into the tracker project that belongs to the import's
 * context. execute runs doImport inside TransactionExecuter and stores its result, which getResult
 * returns afterwards and which is null before execute has run. doImport parses the input into a
 * Project and logs task, resource and assignment counts. It then resolves the tracker project and
 * builds an MSProjectImportConfiguration from the optional template, and hands everything to
 * MSProjectImport, whose start() result it returns. Both service setters must be called before
 * execute, because doImport uses the services directly.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.jobs.ILogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class MSProjectImportCommand extends AbstractImportCommand
{
    @NotNull
    private static final String PARAM_MILESTONES_AS_TIMEPOINTS = "milestones_as_timepoints";

    private IProjectService projectService;
    private ITrackerService trackerService;

    @Nullable
    private IImportCommand.IImportResult importResult;

    public void setProjectService(IProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setTrackerService(ITrackerService trackerService)
    {
        this.trackerService = trackerService;
    }

    @Override
    public void execute() throws Exception
    {
        // The anonymous runnable returns null and writes the import result into the field instead,
        // which is how getResult sees it after the transaction finishes.
        TransactionExecuter.execute(new RunnableWEx<Void>()
        {
            @Override
            public Void runWEx() throws Exception
            {
                importResult = doImport(config, log);
                return null;
            }
        });
    }


    @Override
    public IImportCommand.IImportResult getResult()
    {
        return importResult;
    }

    /**
     * Start import as an entry point of import command.
     *
     * @param config import configuration
     * @param log    logger
     * @return import result
     */
    public IImportCommand.IImportResult doImport(IImportConfiguration config, ILogger log) throws Exception
    {
        // parse XML input
        Document doc = DOMHelper.parseDocument(config.getInput(), null);
        Project msproject = new Project(doc.getDocumentElement(), log);

        log.info("Found:");
        log.info(" " + msproject.getTasks().length + " tasks");
        log.info(" " + msproject.getResources().length + " resources");
        log.info(" " + msproject.getAssignments().length + " assignments");

        IProject project = projectService.getProjectForContextId(config.getContextId());

        // A context with no project fails here, before the template is parsed or any import work
        // starts.
        if (project == null) {
            throw new Exception("Project scope is required");
        }
        ITrackerProject trackerProject = trackerService.getTrackerProject(project);

        // read configuration
        Document templateDoc = null;
        // Without a template, templateDoc stays null and the configuration uses its built-in
        // defaults.
        if (config.getTemplate() != null) {
            try {
                templateDoc = DOMHelper.parseDocument(config.getTemplate().getContent(), null);
            } catch (Exception e) {
                // The parse error is rewrapped so the message names the configuration file while
                // keeping the original cause.
                throw new Exception("Failed to read configuration file", e);
            }
        }
        MSProjectImportConfiguration cfg = new MSProjectImportConfiguration(templateDoc, trackerProject);

        // start the import
        MSProjectImport projectImport = new MSProjectImport(msproject, trackerProject, cfg, log);
        // MSProjectImport gets the same services this command was given; they must be set before
        // start().
        projectImport.setProjectService(projectService);
        projectImport.setTrackerService(trackerService);
        // The flag defaults to true when the parameter is absent; a present value must be a
        // Boolean, or the cast throws.
        boolean milestonesAsTimePoints = true;
        if (config.getParameter(PARAM_MILESTONES_AS_TIMEPOINTS) != null) {
            milestonesAsTimePoints = (Boolean) config.getParameter(PARAM_MILESTONES_AS_TIMEPOINTS);
        }
        projectImport.setMilestonesAsTimePoints(milestonesAsTimePoints);

        return projectImport.start();
    }
}
