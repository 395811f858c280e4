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
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.ExcelRoundTripExporter;
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.FieldExportCapability;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelRoundTripImporter;
import com.cydevia.alm.tracker.internal.importers.msproject.MSProjectImporter;
import com.cydevia.alm.tracker.internal.importers.word.WordImporter;
import com.cydevia.alm.tracker.internal.model.PlanningConstraintOpt;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.ExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.TypeFactory;

import com.cydevia.alm.tracker.internal.exporters.WordExporter;
import com.cydevia.alm.tracker.internal.exporters.WordTemplateExporter;
import com.cydevia.alm.tracker.internal.exporters.ExcelMatrixExporter;
import com.cydevia.alm.tracker.internal.exporters.ExcelTraceabilityReportExporter;
import com.cydevia.alm.tracker.internal.exporters.LiveDocExporter;
import com.cydevia.alm.tracker.internal.importers.LiveDocImporter;
import com.cydevia.alm.tracker.internal.persistence.TrackerDocumentFactory;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.internal.RichPageFactory;
import com.cydevia.alm.tracker.internal.WikiPageFactory;
import com.cydevia.alm.tracker.internal.roundtrip.WordRoundTripService;
import com.cydevia.alm.tracker.internal.importer.docanalysis.DocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.RuleFactory;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ParagraphConditionContribution;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ValueExtractorContribution;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.IsHeadingCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.HasStyleCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ContainsTextCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.IsListItemCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.IsEmptyCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.TextOfFirstParagraphExtractor;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.RichTextExtractor;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.RichTextWithoutFirstParagraphExtractor;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins the import and export side of part 009_tracker to the host stand-in: the import and
 * export managers with their importer and exporter descriptors, and the "tracker.import" and
 * "tracker.export" job units that run them. Exporters are registered under the ids the code asks
 * for (IExportManager's constants).
 */
final class Part009Import {

    private static final Logger log = Logger.getLogger(Part009Import.class);

    /** The planning settings' file in a context's .cydevia folder. */
    static final String PLANNING_FILE = "tracker/planning.xml";
    /** The enumeration of planning constraints (the id the web services name it by). */
    static final String PLANNING_CONSTRAINTS = "planning-constrains";

    /**
     * Holds static startup steps only and is never instantiated.
     */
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
        // Only the tracker service is looked up leniently; the others use lookupService directly,
        // so a missing one stops start. A null tracker service is still passed to every importer,
        // exporter and factory below.
        ITrackerService trackerService = lookupOptional(platform, ITrackerService.class);

        // The exporters' formatter looks up the registry of external repositories (the stand-in has none).
        platform.registerService(IExternalRepositoryProviderRegistry.class, new ExternalRepositoryProviderRegistry());
        log.info("registered service IExternalRepositoryProviderRegistry");
        // The planning settings (parent and dependency link roles) that the MS Project exporter reads.
        IRepositoryConfigService configService = platform.lookupService(IRepositoryConfigService.class);
        ((RepositoryConfigService) configService).registerDataHandler("planning.config", PLANNING_FILE, new DOMDataHandler());
        log.info("registered configuration planning.config (" + PLANNING_FILE + ")");
        // The casts here and on the config service above assume the platform's IDataService and
        // IRepositoryConfigService are the DataService and RepositoryConfigService
        // implementations. Any other implementation fails startup with a ClassCastException before
        // anything else in this part is registered.
        registerPlanningConstraints((DataService) platform.lookupService(IDataService.class), configService);

        // The same registry instance goes into the Excel import service and into the platform, so
        // a condition added to it reaches both. It is built first because the Excel import service
        // below needs it.
        ConditionsRegistry conditionsRegistry = new ConditionsRegistry();
        conditionsRegistry.addTextCondition(ContainsWordsTextCondition.ID, true, new ContainsWordsTextCondition());
        platform.registerService(IConditionsRegistry.class, conditionsRegistry);
        log.info("registered service IConditionsRegistry");

        // This is built before the importers because ExcelImportCommandFactory is handed this
        // instance, not a fresh one looked up from the platform.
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
        // The descriptors are read after setImporters, so the log lists the importers just set.
        log.info("registered service IImportManager with importers " + importManager.getImporterDescriptors());

        // One helper instance is shared by every exporter built in exporters.
        IExportHelper exportHelper = new DefaultExportHelper();
        ExportManager exportManager = new ExportManager();
        exportManager.setJobService(jobService);
        exportManager.setProjectService(projectService);
        exportManager.setRepositoryService(repositoryService);
        exportManager.setTransactionService(txService);
        exportManager.setExporters(exporters(trackerService, repositoryService, exportHelper));
        platform.registerService(IExportManager.class, exportManager);
        log.info("registered service IExportManager with exporters " + exportManager.getExporterDescriptors());

        // The instanceof test is false for null, so with no tracker service, or another
        // implementation, the managers are still registered as services but are never joined to
        // the tracker.
        if (trackerService instanceof TrackerService) {
            ((TrackerService) trackerService).setImportManager(importManager);
            ((TrackerService) trackerService).setExportManager(exportManager);
            log.info("joined IImportManager and IExportManager to ITrackerService");
        }

        // The job units are registered only after both managers are in the platform.
        Registration.jobUnit(log, jobService, new ImportJobUnitFactory());
        Registration.jobUnit(log, jobService, new ExportJobUnitFactory());
        // The Word side is started last, with the same tracker service, which may be null. It also
        // registers the Module and RichPage types that the Word exporter above reads.
        startWord(platform, trackerService, repositoryService);
    }

    /**
     * The planning constraints of work items ("start", "end"), which the MS Project import sets:
     * the enumeration planning-constrains, read from the configuration files as the others, its
     * options as PlanningConstraintOpt.
     */
    private static void registerPlanningConstraints(DataService dataService, final IRepositoryConfigService configService) {
        // This key type, the field registration below and the list registration together make
        // WorkItem.planningConstraints a list whose items' "constraint" values come from the
        // enumeration PLANNING_CONSTRAINTS.
        dataService.registerKeyType("WorkItem", "planningConstraints.LIST.constraint", TypeFactory.getInstance().getEnumType(PLANNING_CONSTRAINTS));
        // The factory runs once per enumeration id and context id, and each call builds a new
        // RepoBasedEnumeration over Part009.FIELDS_CONFIG_PATH. The anonymous subclass is what
        // makes every option come back as a PlanningConstraintOpt rather than a plain IEnumOption.
        dataService.registerEnumFactory(PLANNING_CONSTRAINTS, (enumId, contextId) -> new RepoBasedEnumeration(configService, Part009.FIELDS_CONFIG_PATH,
                enumId, contextId) {
            @Override
            protected IEnumOption createTypedWrapper(IEnumOption option) {
                return new PlanningConstraintOpt(option);
            }
        });
        // the list of constraints that WorkItem reads as "planningConstraints" (Part009 registers its items as planningConstraints.LIST)
        StructureRegistry.registerField("WorkItem", "planningConstraints", "PlanningConstraint");
        // This is registered after registerField for the same name, which marks the field just
        // declared as a list.
        StructureRegistry.registerListField("WorkItem", "planningConstraints");
        log.info("registered field planningConstraints of WorkItem (a list of PlanningConstraint), its constraint from enumeration "
                + PLANNING_CONSTRAINTS + " (options as PlanningConstraintOpt)");
    }

    /** Null where the service is not registered (yet). */
    private static <T> T lookupOptional(IPlatform platform, Class<T> serviceClass) {
        // Only IllegalStateException counts as "not registered"; any other failure of the lookup
        // still propagates out of start.
        try {
            return platform.lookupService(serviceClass);
        } catch (IllegalStateException e) {
            log.warn(serviceClass.getSimpleName() + " is not registered; the importers and exporters run without it");
            return null;
        }
    }

    private static List<ImporterContribution> importers(ITrackerService trackerService, IProjectService projectService,
            ITransactionService txService, ExcelImportService excelImportService) {
        List<ImporterContribution> importers = new ArrayList<ImporterContribution>();

        ExcelImportCommandFactory excel = new ExcelImportCommandFactory();
        excel.setExcelImportService(excelImportService);
        excel.setTrackerService(trackerService);
        // The third argument becomes the template flag: Excel, Word and MS Project import from
        // templates, while the Excel round-trip importer does not.
        importers.add(importer("excel", "Excel", true, excel));

        WordImporter word = new WordImporter();
        word.setTrackerService(trackerService);
        word.setTransactionService(txService);
        importers.add(importer("word", "Word", true, word));

        MSProjectImporter msProject = new MSProjectImporter();
        msProject.setProjectService(projectService);
        msProject.setTrackerService(trackerService);
        importers.add(importer("msproject", "MS Project", true, msProject));

        ExcelRoundTripImporter excelRoundTrip = new ExcelRoundTripImporter();
        excelRoundTrip.setTrackerService(trackerService);
        excelRoundTrip.setProjectService(projectService);
        excelRoundTrip.setTransactionService(txService);
        // The round-trip importer's id "xlsx" is a literal here, while the round-trip exporter is
        // registered under IExportManager.EXP_EXCEL_ROUND_TRIP.
        importers.add(importer("xlsx", "Excel Round-Trip", false, excelRoundTrip));

        // LiveDocs (format "word" or "excel" of the tracker's documents) whose work items become the project's
        importers.add(liveDocImporter("wordLiveDoc", "Word LiveDoc", "word", trackerService, projectService));
        // The two LiveDoc importers differ only in id, label and format, and each gets its own
        // LiveDocImporter. They set neither a template flag nor an import command factory, unlike
        // the contributions built by importer.
        importers.add(liveDocImporter("excelLiveDoc", "Excel LiveDoc", "excel", trackerService, projectService));
        return importers;
    }

    private static ImporterContribution liveDocImporter(String id, String label, String format, ITrackerService trackerService,
            IProjectService projectService) {
        LiveDocImporter liveDocImporter = new LiveDocImporter();
        liveDocImporter.setTrackerService(trackerService);
        liveDocImporter.setProjectService(projectService);
        // The persistence engine is looked up directly, not through lookupOptional, so it is not
        // tolerated as missing the way the tracker service is.
        liveDocImporter.setPersistenceEngine(PlatformContext.getPlatform().lookupService(IPersistenceEngine.class));
        liveDocImporter.setFormat(format);
        ImporterContribution contribution = new ImporterContribution();
        contribution.setId(id);
        contribution.setLabel(label);
        contribution.setImporter(liveDocImporter);
        log.info("registered importer " + id + " (LiveDocImporter, format " + format + ")");
        return contribution;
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

        ExporterContribution csv = exporter(IExportManager.EXP_CSV, "CSV", "text/csv", "workitems.csv", "table,tree");
        // Only the CSV, Excel table, matrix and traceability exports offer a charset choice.
        csv.setCharsetSelectable(true);
        csv.setExporter(new CSVExporter(trackerService, exportHelper));
        exporters.add(csv);

        ExcelTableExporter excelExporter = new ExcelTableExporter(exportHelper);
        excelExporter.setTrackerService(trackerService);
        ExporterContribution excel = exporter(IExportManager.EXP_EXCEL_TABLE, "Excel", "application/vnd.ms-excel", "workitems.xls", "table,tree");
        excel.setCharsetSelectable(true);
        excel.setExporter(excelExporter);
        exporters.add(excel);

        ProjectExporter projectExporter = new ProjectExporter(exportHelper);
        projectExporter.setTrackerService(trackerService);
        ExporterContribution msProject = exporter(IExportManager.EXP_MSPROJECT, "MS Project", "text/xml", "workitems.xml", "table");
        msProject.setExporter(projectExporter);
        exporters.add(msProject);

        // The XML and PDF exporters each get their own XmlGenerator. XML shares the file name
        // "workitems.xml" with the MS Project export.
        ExporterContribution xml = exporter(IExportManager.EXP_XML_XML, "XML", "text/xml", "workitems.xml", "table");
        xml.setTemplateExporter(true);
        xml.setExporter(new XmlExporter(repositoryService, trackerService, new XmlGenerator()));
        exporters.add(xml);

        ExporterContribution pdf = exporter(IExportManager.EXP_XML_PDF, "PDF", "application/pdf", "workitems.pdf", "table");
        pdf.setTemplateExporter(true);
        pdf.setExporter(new FopExporter(repositoryService, trackerService, new XmlGenerator(), "application/pdf"));
        exporters.add(pdf);

        ExcelRoundTripExporter excelRoundTrip = new ExcelRoundTripExporter();
        excelRoundTrip.setExportHelper(exportHelper);
        excelRoundTrip.setTrackerService(trackerService);
        excelRoundTrip.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        excelRoundTrip.setRepositoryService(repositoryService);
        ExporterContribution xlsx = exporter(IExportManager.EXP_EXCEL_ROUND_TRIP, "Excel Round-Trip", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "workitems.xlsx", "table,tree");
        xlsx.setTemplateExporter(true);
        // The round-trip export is registered as a command factory, not through setExporter like
        // the other formats.
        xlsx.setExportCommandFactory(excelRoundTrip);
        // which fields the round trip exports as editable (the import reads it from here)
        FieldExportCapability fieldExportCapability = new FieldExportCapability();
        // The capability is given the data service so it can tell, per field, whether the round
        // trip exports it as editable.
        fieldExportCapability.setDataService(PlatformContext.getPlatform().lookupService(IDataService.class));
        xlsx.setFieldExportCapability(fieldExportCapability);
        exporters.add(xlsx);

        ExporterContribution word = exporter(IExportManager.EXP_WORD_ROUND_TRIP, "Word", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "document.docx", "module");
        word.setExporter(new WordExporter(exportHelper, repositoryService, trackerService));
        exporters.add(word);

        // the Word 2003 XML template export (the default template WordTemplate.doc and word_templates.xml ship with 009)
        WordTemplateExporter wordTemplateExporter = new WordTemplateExporter();
        wordTemplateExporter.setExportHelper(exportHelper);
        wordTemplateExporter.setTrackerService(trackerService);
        wordTemplateExporter.setRepositoryService(repositoryService);
        ExporterContribution wordTemplate = exporter(IExportManager.EXP_WORD_TEMPLATE, "Word Template", "application/msword", "workitems.doc", "table,tree");
        wordTemplate.setTemplateExporter(true);
        wordTemplate.setExporter(wordTemplateExporter);
        exporters.add(wordTemplate);
        log.info("registered exporter " + IExportManager.EXP_WORD_TEMPLATE + " (WordTemplateExporter)");

        ExporterContribution matrix = exporter(IExportManager.EXP_EXCEL_MATRIX, "Excel Matrix", "application/vnd.ms-excel", "matrix.xls", "matrix");
        matrix.setCharsetSelectable(true);
        matrix.setExporter(new ExcelMatrixExporter(exportHelper));
        exporters.add(matrix);
        log.info("registered exporter " + IExportManager.EXP_EXCEL_MATRIX + " (ExcelMatrixExporter)");

        ExcelTraceabilityReportExporter traceabilityExporter = new ExcelTraceabilityReportExporter(exportHelper);
        traceabilityExporter.setTrackerService(trackerService);
        ExporterContribution traceability = exporter(IExportManager.EXP_EXCEL_TRACEABILITY_REPORT, "Excel Traceability Report", "application/vnd.ms-excel",
                "traceability.xls", "matrix");
        traceability.setCharsetSelectable(true);
        traceability.setExporter(traceabilityExporter);
        exporters.add(traceability);
        log.info("registered exporter " + IExportManager.EXP_EXCEL_TRACEABILITY_REPORT + " (ExcelTraceabilityReportExporter)");

        // work items with their work records and comments into a LiveDoc of the template (format "word" or "excel" of the tracker's documents)
        exporters.add(liveDocExporter(IExportManager.EXP_WORD_LIVEDOC, "Word LiveDoc", "application/msword", "workitems.doc", "word"));
        exporters.add(liveDocExporter(IExportManager.EXP_EXCEL_LIVEDOC, "Excel LiveDoc", "application/vnd.ms-excel", "workitems.xls", "excel"));
        return exporters;
    }

    private static ExporterContribution liveDocExporter(String id, String label, String contentType, String fileName, String format) {
        LiveDocExporter liveDocExporter = new LiveDocExporter();
        liveDocExporter.setPersistenceEngine(PlatformContext.getPlatform().lookupService(IPersistenceEngine.class));
        liveDocExporter.setFormat(format);
        // LiveDoc exports are always offered for the "table" type and always as template
        // exporters, whatever the format.
        ExporterContribution liveDoc = exporter(id, label, contentType, fileName, "table");
        liveDoc.setTemplateExporter(true);
        liveDoc.setExporter(liveDocExporter);
        log.info("registered exporter " + id + " (LiveDocExporter, format " + format + ")");
        return liveDoc;
    }

    /**
     * The types argument is a comma-separated list of the views the export is offered for, e.g.
     * "table,tree" for both views, or "matrix".
     */
    private static ExporterContribution exporter(String id, String label, String contentType, String fileName, String types) {
        ExporterContribution contribution = new ExporterContribution();
        contribution.setId(id);
        contribution.setLabel(label);
        contribution.setContentType(contentType);
        contribution.setFileName(fileName);
        contribution.setExportTypesString(types);
        return contribution;
    }

    /**
     * The Word side: the round-trip service that keeps a document's round-trip template (the Word
     * exporter reads it), and the document analysis service with the paragraph conditions and value
     * extractors that the Word import's rules name.
     */
    private static void startWord(IPlatform platform, ITrackerService trackerService, IRepositoryService repositoryService) {
        // documents are typed by the enumeration IModule.ENUM_ID_TYPE (the Word import sets a new document's type)
        ((DataService) platform.lookupService(IDataService.class)).registerKeyType("Module", "type",
                TypeFactory.getInstance().getEnumType(IModule.ENUM_ID_TYPE));
        log.info("registered field type of Module (enumeration " + IModule.ENUM_ID_TYPE + ")");
        // a document's rendering layouts (read by the Word exporter): a list, empty until set
        StructureRegistry.registerField("Module", "renderingLayouts", "ModuleRenderingLayout");
        StructureRegistry.registerListField("Module", "renderingLayouts");
        // The properties of each ModuleRenderingLayout are a list too, so the layouts nest one
        // list inside another.
        StructureRegistry.registerListField("ModuleRenderingLayout", "properties");
        ((DataService) platform.lookupService(IDataService.class)).registerKeyType("Module", "renderingLayouts",
                TypeFactory.getInstance().getListType("renderingLayouts", TypeFactory.getInstance().getStructType("ModuleRenderingLayout")));
        // The key type names the same list field and struct that the StructureRegistry calls above
        // declared.
        log.info("registered field renderingLayouts of Module (a list of ModuleRenderingLayout)");
        // the rich pages of document spaces (the Word export reads the space's title from its page)
        RichPageFactory richPageFactory = new RichPageFactory();
        // The rich page factory gets the tracker service; the wiki page factory below is built
        // without one.
        richPageFactory.setTrackerService(trackerService);
        ((DataService) platform.lookupService(IDataService.class)).registerPrototype("RichPage", richPageFactory);
        // rich pages lie where the tracker's rich page manager looks for them, <project>/.cydevia/pages/spaces/<space>/<name>/page.xml
        // (the root's for pages of no project), and belong to the project of their context
        ((DataService) platform.lookupService(IDataService.class)).registerContextObjectFolder("RichPage", ".cydevia/pages/spaces", "page.xml",
                "project", contextId -> {
                    // This runs on each context lookup, not at registration, so the tracker
                    // service is read when a rich page's project is needed.
                    Object project = trackerService.getProjectsService().getGroupEntityForContextId(contextId);
                    // Contexts whose group entity is not an IProject, such as the root's, yield
                    // null, so their pages belong to no project.
                    return project instanceof com.cydevia.alm.projects.model.IProject ? ((com.cydevia.alm.projects.model.IProject) project).getUri() : null;
                });
        WikiPageFactory wikiPageFactory = new WikiPageFactory();
        ((DataService) platform.lookupService(IDataService.class)).registerPrototype("WikiPage", wikiPageFactory);
        log.info("registered prototypes RichPage (in .cydevia/pages/spaces of their project) and WikiPage");
        // the documents of the document persistence module (LiveDoc imports create theirs through it)
        ((DataService) platform.lookupService(IDataService.class)).setDocumentFactory(new TrackerDocumentFactory());
        // This replaces whatever document factory the data service had, and LiveDoc imports create
        // their documents through it.
        log.info("set document factory TrackerDocumentFactory on the document persistence module");
        WordRoundTripService roundTripService = new WordRoundTripService();
        roundTripService.setTrackerService(trackerService);
        roundTripService.setRepoService(repositoryService);
        // As in start, the round-trip service is joined only to a TrackerService; otherwise it is
        // built but reachable from nowhere.
        if (trackerService instanceof TrackerService) {
            ((TrackerService) trackerService).setWordRoundTripService(roundTripService);
            log.info("joined IWordRoundTripService to ITrackerService");
        }

        RuleFactory ruleFactory = new RuleFactory();
        List<ParagraphConditionContribution> conditions = new ArrayList<ParagraphConditionContribution>();
        // A null argument type means the condition takes no argument. Only hasStyle (a "Style")
        // and containsText (a "String") take one.
        conditions.add(condition("isHeading", "Is heading", null, new IsHeadingCondition()));
        conditions.add(condition("hasStyle", "Has style", "Style", new HasStyleCondition()));
        conditions.add(condition("containsText", "Contains text", "String", new ContainsTextCondition()));
        conditions.add(condition("isListItem", "Is list item", null, new IsListItemCondition()));
        conditions.add(condition("isEmpty", "Is empty", null, new IsEmptyCondition()));
        ruleFactory.setConditions(conditions);
        List<ValueExtractorContribution> extractors = new ArrayList<ValueExtractorContribution>();
        // All three extractors take no argument.
        extractors.add(extractor("textOfFirstParagraph", "Text of first paragraph", null, new TextOfFirstParagraphExtractor()));
        extractors.add(extractor("richText", "Rich text", null, new RichTextExtractor()));
        extractors.add(extractor("richTextWithoutFirstParagraph", "Rich text without first paragraph", null,
                new RichTextWithoutFirstParagraphExtractor()));
        ruleFactory.setExtractors(extractors);
        DocumentAnalysisService analysisService = new DocumentAnalysisService();
        analysisService.setRuleComponentFactory(ruleFactory);
        analysisService.setTrackerService(trackerService);
        platform.registerService(IDocumentAnalysisService.class, analysisService);
        // With the lists above, this logs 5 conditions and 3 extractors.
        log.info("registered service IDocumentAnalysisService with conditions " + conditions.size() + ", extractors " + extractors.size());
    }

    private static ParagraphConditionContribution condition(String id, String name, String argumentType, IParagraphCondition condition) {
        ParagraphConditionContribution contribution = new ParagraphConditionContribution();
        contribution.setId(id);
        contribution.setName(name);
        // A null argument type leaves the contribution's own default untouched, rather than
        // setting it to null.
        if (argumentType != null) {
            contribution.setArgumentTypeString(argumentType);
        }
        contribution.setCondition(condition);
        return contribution;
    }

    private static ValueExtractorContribution extractor(String id, String name, String argumentType, IValueExtractor extractor) {
        ValueExtractorContribution contribution = new ValueExtractorContribution();
        contribution.setId(id);
        contribution.setName(name);
        // The null check works as in condition, leaving the contribution's default for extractors
        // that take no argument.
        if (argumentType != null) {
            contribution.setArgumentTypeString(argumentType);
        }
        contribution.setExtractor(extractor);
        return contribution;
    }
}
