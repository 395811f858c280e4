/*
 * Builds a new MSProjectImportCommand on each createImportCommand call and hands it the project
 * and tracker services stored through the setters. If a setter was never called, the command
 * receives null for that service.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;

/**
 * Importer for importing project files from Microsoft Project
 */
public class MSProjectImporter implements IImportCommandFactory {

    private IProjectService projectService; 

    private ITrackerService trackerService;
    
    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IImportCommand createImportCommand() {
        // A fresh command is made per call, so separate commands share only the two service
        // references.
        MSProjectImportCommand command = new MSProjectImportCommand();
        command.setTrackerService(trackerService);
        command.setProjectService(projectService);
        return command;
    }

}
