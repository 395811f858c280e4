/*
 * Factory that creates the xlsx round-trip export command and Excel export templates. The
 * constructor runs the global Guice injector over the instance, which fills the test service
 * through its @Inject setter. The other services arrive through plain setters. Each command gets
 * every service, the exporter id and a new FieldExportCapability bound to the tracker's data
 * service, so the tracker service must be set before createExportCommand is called.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.ITemplateExportCommandFactory;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import javax.inject.Inject;

public class ExcelRoundTripExporter implements ITemplateExportCommandFactory {

    /**
     * Identifier handed to every command this factory creates.
     */
    private static final String EXPORTER_ID = "xlsx";
    private IExportHelper exportHelper;
    private ITrackerService trackerService;
    private ITestManagementService testService;
    private IProjectService projectService;
    private IRepositoryService repoService;

    public ExcelRoundTripExporter() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    public void setExportHelper(IExportHelper exportHelper) {
        this.exportHelper = exportHelper;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    public void setRepositoryService(IRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Inject
    public void setTestCaseService(ITestManagementService testService) {
        this.testService = testService;
    }

    /**
     * A new command and capability are built on each call, so commands share nothing but the
     * services.
     */
    @Override
    public IExportCommand createExportCommand() {
        ExcelRoundTripExportCommand command = new ExcelRoundTripExportCommand();
        command.setExportHelper(exportHelper);
        command.setProjectService(projectService);
        command.setTrackerService(trackerService);
        command.setTestCaseService(testService);
        command.setExporterId(EXPORTER_ID);
        FieldExportCapability fieldExportCapability = new FieldExportCapability();
        fieldExportCapability.setDataService(trackerService.getDataService());
        command.setFieldExportCapability(fieldExportCapability);
        return command;
    }
    
    /**
     * The repository service, location and context go to the ExportTemplate base; the tracker and
     * test services are used when the workbook's fields are read.
     */
    @Override
    public IExportTemplate createExportTemplate(ILocation location, IContextId contextId) {
        return new ExcelExportTemplate(trackerService, testService, repoService, location, contextId);
    }
}
