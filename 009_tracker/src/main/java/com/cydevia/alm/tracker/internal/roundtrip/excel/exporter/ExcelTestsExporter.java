/*
 * Factory for export commands built the same way as the round-trip ones, except that they carry
 * the exporter id xlsxTests. The constructor runs the global Guice injector over the instance, so
 * the @Inject setter supplies the test service, while the other services come from plain setters.
 * Unlike ExcelRoundTripExporter, it creates no export templates.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.platform.guice.internal.GuicePlatform;

import javax.inject.Inject;

public class ExcelTestsExporter implements IExportCommandFactory {

    private static final String EXPORTER_ID = "xlsxTests";
    private IExportHelper exportHelper;
    private ITrackerService trackerService;
    private IProjectService projectService;
    private ITestManagementService testService;

    public ExcelTestsExporter() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }
    
    @Inject
    public void setTestCaseService(ITestManagementService testService) {
        this.testService = testService;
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

    /**
     * Each call builds a fresh command and FieldExportCapability; trackerService must be set
     * first, since its data service is read here.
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
}
