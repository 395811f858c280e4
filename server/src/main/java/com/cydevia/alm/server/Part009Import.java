package com.cydevia.alm.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.internal.ConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.internal.ContainsWordsTextCondition;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.internal.exporter.ExportJobUnitFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportManager;
import com.cydevia.alm.tracker.internal.exporter.ExporterContribution;
import com.cydevia.alm.tracker.internal.exporters.CSVExporter;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.exporters.ExcelTableExporter;
import com.cydevia.alm.tracker.internal.exporters.ProjectExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.FopExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.XmlExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.XmlGenerator;
import com.cydevia.alm.tracker.internal.importer.ImportJobUnitFactory;
import com.cydevia.alm.tracker.internal.importer.ImportManager;
import com.cydevia.alm.tracker.internal.importer.ImporterContribution;
import com.cydevia.alm.tracker.internal.importers.excel.ExcelImportCommandFactory;
import com.cydevia.alm.tracker.internal.importers.excel.ExcelImportService;
import com.cydevia.alm.tracker.internal.importers.msproject.MSProjectImporter;
import com.cydevia.alm.tracker.internal.importers.word.WordImporter;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins the import and export side of part 009_tracker to the host stand-in: the import and
 * export managers with their importer and exporter descriptors, and the "tracker.import" and
 * "tracker.export" job units that run them. Only what compiles so far is joined (see the README):
 * the Word exporters and the Excel round trip join once their files compile.
 */
final class Part009Import {

    private static final Logger log = Logger.getLogger(Part009Import.class);

    private Part009Import() {
    }

    static void start(Context web) {
        // The importers and exporters read and write Office files with docx4j, whose JAXB may not
        // inject classes on Java 17; it then works reflectively.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        IPlatform platform = PlatformContext.getPlatform();
        IJobService jobService = platform.lookupService(IJobService.class);
        IProjectService projectService = platform.lookupService(IProjectService.class);
        IRepositoryService repositoryService = platform.lookupService(IRepositoryService.class);
        ITransactionService txService = platform.lookupService(ITransactionService.class);
        ITrackerService trackerService = lookupOptional(platform, ITrackerService.class);

        ConditionsRegistry conditionsRegistry = new ConditionsRegistry();
        conditionsRegistry.addTextCondition(ContainsWordsTextCondition.ID, true, new ContainsWordsTextCondition());
        platform.registerService(IConditionsRegistry.class, conditionsRegistry);
        log.info("registered service IConditionsRegistry");

        ExcelImportService excelImportService = new ExcelImportService();
        excelImportService.setConditionsRegistry(conditionsRegistry);
        platform.registerService(IExcelImportService.class, excelImportService);
        log.info("registered service IExcelImportService");

        ImportManager importManager = new ImportManager();
        importManager.setJobService(jobService);
        importManager.setProjectService(projectService);
        importManager.setRepositoryService(repositoryService);
        importManager.setTransactionService(txService);
        importManager.setImporters(importers(trackerService, projectService, txService, excelImportService));
        platform.registerService(IImportManager.class, importManager);
        log.info("registered service IImportManager with importers " + importManager.getImporterDescriptors());

        IExportHelper exportHelper = new DefaultExportHelper();
        ExportManager exportManager = new ExportManager();
        exportManager.setJobService(jobService);
        exportManager.setProjectService(projectService);
        exportManager.setRepositoryService(repositoryService);
        exportManager.setTransactionService(txService);
        exportManager.setExporters(exporters(trackerService, repositoryService, exportHelper));
        platform.registerService(IExportManager.class, exportManager);
        log.info("registered service IExportManager with exporters " + exportManager.getExporterDescriptors());

        if (trackerService instanceof TrackerService) {
            ((TrackerService) trackerService).setImportManager(importManager);
            ((TrackerService) trackerService).setExportManager(exportManager);
            log.info("joined IImportManager and IExportManager to ITrackerService");
        }

        register(jobService, new ImportJobUnitFactory());
        register(jobService, new ExportJobUnitFactory());
    }

    /** Null where the service is not registered (yet). */
    private static <T> T lookupOptional(IPlatform platform, Class<T> serviceClass) {
        try {
            return platform.lookupService(serviceClass);
        } catch (IllegalStateException e) {
            log.warn(serviceClass.getSimpleName() + " is not registered; the importers and exporters run without it");
            return null;
        }
    }

    private static void register(IJobService jobService, IJobUnitFactory factory) {
        jobService.getJobUnitRepository().registerFactory(factory);
        log.info("registered job unit " + factory.getName());
    }

    private static List<ImporterContribution> importers(ITrackerService trackerService, IProjectService projectService,
            ITransactionService txService, ExcelImportService excelImportService) {
        List<ImporterContribution> importers = new ArrayList<ImporterContribution>();

        ExcelImportCommandFactory excel = new ExcelImportCommandFactory();
        excel.setExcelImportService(excelImportService);
        excel.setTrackerService(trackerService);
        importers.add(importer("excel", "Excel", true, excel));

        WordImporter word = new WordImporter();
        word.setTrackerService(trackerService);
        word.setTransactionService(txService);
        importers.add(importer("word", "Word", true, word));

        MSProjectImporter msProject = new MSProjectImporter();
        msProject.setProjectService(projectService);
        msProject.setTrackerService(trackerService);
        importers.add(importer("msproject", "MS Project", true, msProject));
        return importers;
    }

    private static ImporterContribution importer(String id, String label, boolean templates,
            com.cydevia.alm.tracker.importer.IImportCommandFactory factory) {
        ImporterContribution contribution = new ImporterContribution();
        contribution.setId(id);
        contribution.setLabel(label);
        contribution.setTemplateImporter(templates);
        contribution.setImportCommandFactory(factory);
        return contribution;
    }

    private static List<ExporterContribution> exporters(ITrackerService trackerService, IRepositoryService repositoryService,
            IExportHelper exportHelper) {
        List<ExporterContribution> exporters = new ArrayList<ExporterContribution>();

        ExporterContribution csv = exporter("csv", "CSV", "text/csv", "workitems.csv", "table,tree");
        csv.setCharsetSelectable(true);
        csv.setExporter(new CSVExporter(trackerService, exportHelper));
        exporters.add(csv);

        ExcelTableExporter excelExporter = new ExcelTableExporter(exportHelper);
        excelExporter.setTrackerService(trackerService);
        ExporterContribution excel = exporter("excel", "Excel", "application/vnd.ms-excel", "workitems.xls", "table,tree");
        excel.setCharsetSelectable(true);
        excel.setExporter(excelExporter);
        exporters.add(excel);

        ProjectExporter projectExporter = new ProjectExporter(exportHelper);
        projectExporter.setTrackerService(trackerService);
        ExporterContribution msProject = exporter("msproject", "MS Project", "text/xml", "workitems.xml", "table");
        msProject.setExporter(projectExporter);
        exporters.add(msProject);

        ExporterContribution xml = exporter("xml", "XML", "text/xml", "workitems.xml", "table");
        xml.setTemplateExporter(true);
        xml.setExporter(new XmlExporter(repositoryService, trackerService, new XmlGenerator()));
        exporters.add(xml);

        ExporterContribution pdf = exporter("pdf", "PDF", "application/pdf", "workitems.pdf", "table");
        pdf.setTemplateExporter(true);
        pdf.setExporter(new FopExporter(repositoryService, trackerService, new XmlGenerator(), "application/pdf"));
        exporters.add(pdf);
        return exporters;
    }

    private static ExporterContribution exporter(String id, String label, String contentType, String fileName, String types) {
        ExporterContribution contribution = new ExporterContribution();
        contribution.setId(id);
        contribution.setLabel(label);
        contribution.setContentType(contentType);
        contribution.setFileName(fileName);
        contribution.setExportTypesString(types);
        return contribution;
    }
}
