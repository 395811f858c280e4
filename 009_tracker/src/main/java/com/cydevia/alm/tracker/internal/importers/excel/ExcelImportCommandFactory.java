/*
 * Supplies commands that run an Excel import of work items. Each command checks the tracker
 * policy, then inside one transaction reads the XML template as an import configuration, parses
 * the uploaded workbook and hands both to the Excel import service together with a context for the
 * target project. Both services are injected through setters and must be set before a command
 * runs.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportContext;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.i18n.Localization;

public class ExcelImportCommandFactory implements IImportCommandFactory {

    private IExcelImportService excelImportService;
    private ITrackerService trackerService;

    public void setExcelImportService(IExcelImportService excelImportService) {
        this.excelImportService = excelImportService;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IImportCommand createImportCommand() {
        return new ExcelImportCommand();
    }

    /**
     * This is an inner class, so each command uses the factory's injected services; config,
     * progress and log come from AbstractImportCommand.
     */
    private class ExcelImportCommand extends AbstractImportCommand {

        /**
         * Stays null until execute finishes without an exception.
         */
        private IWorkItemImportResult result;

        @Override
        public void execute() throws Exception {

            // The permission check runs before the transaction starts, so a refused user gets the
            // error before any project lookup or parsing.
            if (!trackerService.getTrackerPolicy().canUseExcelImport()) {
                throw new RuntimeException("You are not allowed to use this feature.");
            }

            result = TransactionExecuter.execute(new RunnableWEx<IWorkItemImportResult>() {
                @Override
                public IWorkItemImportResult runWEx() throws Exception {
                    // The project is resolved from the configuration's context id, logged, and
                    // wrapped as a tracker project for the import context.
                    IProject project = trackerService.getProjectsService().getProjectForContextId(config.getContextId());
                    log.info("Project: " + project.getId()); //$NON-NLS-1$
                    log.info("Configuration: " + config.getTemplate().getName()); //$NON-NLS-1$

                    ExcelImportConfiguration importCfg = excelImportService.readConfiguration(config.getTemplate().getContent());
                    IExcelImportService.IExcelDocument excelDocument = excelImportService.parseDocument(config.getInput());

                    ExcelImportContext.ExcelImportContextBuilder contextBuilder = new ExcelImportContext.ExcelImportContextBuilder();
                    contextBuilder.setProject(trackerService.getTrackerProject(project));
                    contextBuilder.setProgressMonitor(progress).setLogger(log);
                    IWorkItemImportResult importResult = excelImportService.importWorkItems(excelDocument, importCfg, contextBuilder.createContext());

                    // The progress label changes only after the import has finished, just before
                    // the result leaves the transactional block.
                    progress.setTaskName(Localization.getString("core.import.excel.progressCommitting")); //$NON-NLS-1$
                    return importResult;
                }

            });

        }

        @Override
        public IImportCommand.IImportResult getResult() {
            return result;
        }

    }

}
