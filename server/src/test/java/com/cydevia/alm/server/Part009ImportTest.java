package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportContext;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.importers.LiveDocImporter;
import com.cydevia.alm.tracker.internal.importers.excel.NullLogger;
import com.cydevia.alm.tracker.internal.exporter.ExportTemplate;
import com.cydevia.alm.tracker.internal.exporters.CSVExporter;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.exporters.ExcelTableExporter;
import com.cydevia.alm.tracker.internal.exporters.ProjectExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.FopExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.XmlExporter;
import com.cydevia.alm.tracker.internal.exporters.xml.XmlGenerator;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;

/**
 * The import and export side of part 009 as the start joins it: the "tracker.import" job run by
 * the import manager, and the "tracker.export" job run by the export manager with the exporters
 * it offers per export type.
 */
public class Part009ImportTest {

    private static IImportManager importManager;
    private static IExportManager exportManager;
    private static TrackerServerFixture server;
    private static ITrackerService trackerService;
    private static IRepositoryService repositoryService;
    private static ITransactionService txService;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        // This fixture is separate from the one in the exports test; project "plan" and PL-1/PL-2
        // exist only here.
        server = TrackerServerFixture.start("alm-009-import-test");
        importManager = PlatformContext.getPlatform().lookupService(IImportManager.class);
        exportManager = PlatformContext.getPlatform().lookupService(IExportManager.class);
        trackerService = server.trackerService;
        repositoryService = server.repositoryService;
        txService = server.txService;
        project = server.createProject("plan");
        server.writeEnumeration("plan", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("plan", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/><option id=\"done\" name=\"Done\"/>");
        server.writeEnumeration("plan", "severity", "<option id=\"normal\" name=\"Normal\" default=\"true\"/>");
        // The "parent" link role is the one the MS Project import is expected to link a task to
        // its summary task with.
        server.writeEnumeration("plan", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "PL-1", "Check the pump", "task");
                server.saveWorkItem(project, "PL-2", "Order spare parts", "task");
            });
            return null;
        });
    }

    /** The MS Project import reads the file, then refuses a target that is not a project. */
    @Test
    public void msProjectImportOutsideAProjectEndsWithTheCodesMessage() throws Exception {
        // One summary task at outline level 1 and one task below it at level 2, with 16 hours of
        // work as an ISO 8601 duration.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Project xmlns=\"http://schemas.microsoft.com/project\"><Tasks>"
                + "<Task><UID>1</UID><ID>1</ID><Name>Phase one</Name><OutlineLevel>1</OutlineLevel><Summary>1</Summary></Task>"
                + "<Task><UID>2</UID><ID>2</ID><Name>Write the spec</Name><OutlineLevel>2</OutlineLevel><Work>PT16H0M0S</Work></Task>"
                + "</Tasks></Project>";
        // The global context is not a project, so the import fails after reading the file.
        IImportInfo info = server.asAdmin(() -> importManager.startImport(importManager.getImporterDescriptor("msproject"),
                new ImportConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContextId.getGlobalContextId(), null)));
        info.getJob().join();

        // The job finishes but is not successful, and its status carries the importer's message.
        assertTrue(info.isFinished());
        assertFalse(info.isSuccessful());
        assertEquals("Project scope is required", info.getJob().getStatus().getMessage());
    }

    /** PDF export behind its licence check: the template turns the work items into XSL-FO, FOP into a PDF. */
    @Test
    public void pdfExportRendersTheTemplate() throws Exception {
        // The stylesheet writes one block per work item in the export's namespace, holding the
        // item's title.
        server.writeRepoFile("/.cydevia/exporter/pdf/list.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:c=\"http://cydevia.com/xml-export\"><xsl:template match=\"/\">"
                + "<fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-width=\"210mm\" page-height=\"297mm\">"
                + "<fo:region-body margin=\"20mm\"/></fo:simple-page-master></fo:layout-master-set>"
                + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">"
                + "<xsl:for-each select=\"//c:workItem\"><fo:block><xsl:value-of select=\"c:fields/c:title\"/></fo:block></xsl:for-each>"
                + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>");
        ExportTemplate template = new ExportTemplate(repositoryService, Location.getLocationWithRepository("default", "/.cydevia/exporter/pdf/list.xsl"), null);
        byte[] pdf = export(new FopExporter(repositoryService, server.licensedFor("canUseXmlExport"), new XmlGenerator(), "application/pdf"), table(template));

        String text = pdfText(pdf);
        // ISO-8859-1 keeps each byte as one char, so the "%PDF-" header reads as text.
        assertTrue(text, text.startsWith("%PDF-"));
        assertTrue(text, text.contains("Check the pump") && text.contains("Order spare parts"));
    }

    /** The PDF with its (deflated) content streams inflated. */
    private static String pdfText(byte[] pdf) throws Exception {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder(raw);
        // Only streams whose dictionary is followed by exactly "\nstream\n" are found; streams
        // written with "\r\n" are skipped.
        for (int start = raw.indexOf(">>\nstream\n"); start >= 0; start = raw.indexOf(">>\nstream\n", start + 1)) {
            // start moves from ">>" onto "stream"; the +7 below skips "stream\n". For example,
            // ">>" at 100 puts "stream" at 103, and the data is read from 110 up to "endstream".
            start += 3;
            int end = raw.indexOf("endstream", start);
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            inflater.setInput(pdf, start + 7, end - start - 7);
            // At most the first 64 KiB of each inflated stream is kept.
            byte[] buffer = new byte[65536];
            try {
                int n = inflater.inflate(buffer);
                text.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            } catch (java.util.zip.DataFormatException e) {
                // not deflated
            }
        }
        return text.toString();
    }

    /**
     * The MS Project import job into a project: a work item per task, the summary task its parent
     * (the import reads the project's planning constraints, which it has none of).
     */
    @Test
    public void msProjectImportCreatesAWorkItemPerTask() throws Exception {
        // The task carries a constraint type and date; the import reads the project's planning
        // constraints, and the project has none.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Project xmlns=\"http://schemas.microsoft.com/project\"><Tasks>"
                + "<Task><UID>1</UID><ID>1</ID><Name>Pump station</Name><OutlineLevel>1</OutlineLevel><Summary>1</Summary></Task>"
                + "<Task><UID>2</UID><ID>2</ID><Name>Lay the pipes</Name><OutlineLevel>2</OutlineLevel><Work>PT16H0M0S</Work>"
                + "<ConstraintType>2</ConstraintType><ConstraintDate>2026-03-02T08:00:00</ConstraintDate></Task>"
                + "</Tasks></Project>";
        IImportInfo info = server.asAdmin(() -> importManager.startImport(importManager.getImporterDescriptor("msproject"),
                new ImportConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), project.getContextId(), null)));
        info.getJob().join();

        // The job's status message is the failure text, so a failed import shows its reason.
        assertEquals(info.getJob().getStatus().getMessage(), true, info.isSuccessful());
        IWorkItem pipes = null;
        // The query can match more than the title; only the exact title is taken. If nothing
        // matches, pipes stays null and the next step fails.
        for (Object o : trackerService.queryWorkItems("plan", "title:pipes")) {
            if ("Lay the pipes".equals(((IWorkItem) o).getTitle())) {
                pipes = (IWorkItem) o;
            }
        }
        // The task's only direct link is the one the import made to its summary task.
        ILinkedWorkItemStruct parent = pipes.getLinkedWorkItemsStructsDirect().iterator().next();
        assertEquals("parent Pump station", parent.getLinkRole().getId() + " " + parent.getLinkedItem().getTitle());
    }

    /**
     * The Excel import behind its licence check (the import service that the job calls): a work
     * item per row below the header row, the Title column as its title.
     */
    @Test
    public void excelImportCreatesAWorkItemPerRow() throws Exception {
        IExcelImportService excelImportService = PlatformContext.getPlatform().lookupService(IExcelImportService.class);
        ExcelImportConfiguration config = new ExcelImportConfiguration();
        config.setSheetName("Requirements");
        config.setStartCell("A2");
        config.setTableWithHeader(true);
        ExcelImportConfiguration.WorkItemRule rule = new ExcelImportConfiguration.WorkItemRule();
        rule.setWorkItemTypeId("task");
        ExcelImportConfiguration.FieldRule title = new ExcelImportConfiguration.FieldRule();
        title.setColumn("Title");
        title.setField("title");
        rule.setFieldRules(new ArrayList<ExcelImportConfiguration.FieldRule>(Arrays.asList(title)));
        config.setWorkItemRules(new ArrayList<ExcelImportConfiguration.WorkItemRule>(Arrays.asList(rule)));
        byte[] workbook = workbook("Requirements", new String[][] { { "Title" }, { "Fit the valves" }, { "Test the pressure" } });

        // The import runs in its own transaction. fail stays true unless importWorkItems returned,
        // so endTx gets true exactly when the import threw.
        IWorkItemImportResult result = server.asAdmin(() -> {
            txService.beginTx();
            boolean fail = true;
            try {
                IWorkItemImportResult r = excelImportService.importWorkItems(excelImportService.parseDocument(new ByteArrayInputStream(workbook)),
                        config, new ExcelImportContext.ExcelImportContextBuilder().setProject(trackerService.getTrackerProject(project))
                                .setProgressMonitor(new NullProgressMonitor()).setLogger(new NullLogger()).createContext());
                fail = false;
                return r;
            } finally {
                txService.endTx(fail);
            }
        });

        List<String> titles = new ArrayList<String>();
        for (IWorkItem created : result.getCreatedWorkItems()) {
            // Each created work item is read again by id through the tracker service, after the
            // transaction has ended.
            titles.add(trackerService.getWorkItem("plan", created.getId()).getTitle());
        }
        assertEquals("[Fit the valves, Test the pressure]", titles.toString());
    }

    /** An .xlsx workbook with one sheet of text cells, row by row. */
    private static byte[] workbook(String sheetName, String[][] rows) throws Exception {
        SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
        // One worksheet part named by sheetName, which the import configuration selects.
        WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), sheetName, 1);
        ObjectFactory factory = new ObjectFactory();
        for (int r = 0; r < rows.length; r++) {
            Row row = factory.createRow();
            // Row numbers are 1-based: rows[0] becomes row 1.
            row.setR((long) r + 1);
            for (int c = 0; c < rows[r].length; c++) {
                Cell cell = factory.createCell();
                // Column letters come from 'A' + c, so only columns A to Z work. For example, c =
                // 1 and r = 2 gives "B3".
                cell.setR((char) ('A' + c) + String.valueOf(r + 1));
                // Inline string cells carry their text in the cell itself, so no shared strings
                // table is needed.
                cell.setT(STCellType.INLINE_STR);
                CTRst is = factory.createCTRst();
                CTXstringWhitespace t = factory.createCTXstringWhitespace();
                t.setValue(rows[r][c]);
                is.setT(t);
                cell.setIs(is);
                row.getC().add(cell);
            }
            sheet.getContents().getSheetData().getRow().add(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return out.toByteArray();
    }

    /** Without a licence the export job ends with the exporter's refusal, and writes nothing. */
    @Test
    public void csvExportJobIsRefusedWithoutLicence() throws Exception {
        // This goes through the registered "csv" exporter, not a licensed one. The work item list
        // and the query are empty, since the exporter refuses before writing.
        IExport export = server.asAdmin(() -> exportManager.startExport(exportManager.getExporterDescriptor("csv"),
                new TableExportConfiguration(new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class),
                        Collections.emptyList()), "", "UTF-8", Arrays.asList("id", "title"), null, new HashMap<String, Object>())));
        export.getJob().join();

        assertFalse(export.isSuccessful());
        // The status message is the message key as it stands, not a translated text.
        assertEquals("core.export.notAllowed", export.getJob().getStatus().getMessage());
    }

    @Test
    public void exportersAreRegisteredForTheirExportTypes() {
        // The ids are sorted, so the order in which exporters are registered does not matter. Tree
        // and matrix exports each get their own subset.
        assertEquals("[csv, excelLiveDoc, excelTable, pdfExport, project, word, wordLiveDoc, xlsx, xmlExportXml]",
                ids(exportManager.getExporterDescriptors("table")));
        assertEquals("[csv, excelTable, word, xlsx]", ids(exportManager.getExporterDescriptors("tree")));
        assertEquals("[excelMatrix, excelTraceabilityReport]", ids(exportManager.getExporterDescriptors("matrix")));
    }

    /**
     * The LiveDoc import job is refused without a licence; behind the licence check, a LiveDoc is
     * imported into a project only.
     */
    @Test
    public void liveDocImportIsRefusedWithoutLicenceAndOutsideAProject() throws Exception {
        // The registered importer, with no licence, refuses even a project target.
        IImportInfo info = server.asAdmin(() -> importManager.startImport(importManager.getImporterDescriptor("wordLiveDoc"),
                new ImportConfiguration(new ByteArrayInputStream("<objects/>".getBytes(StandardCharsets.UTF_8)), project.getContextId(), null)));
        info.getJob().join();
        assertFalse(info.isSuccessful());
        // Compared literally with the refusal text.
        assertEquals("You need Enterpise License to use this feature.", info.getJob().getStatus().getMessage());

        // A licensed importer, so the global context below fails on scope, not on the licence.
        LiveDocImporter importer = new LiveDocImporter();
        importer.setTrackerService(server.licensedFor("canUseLiveDocsImport"));
        importer.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        importer.setPersistenceEngine(PlatformContext.getPlatform().lookupService(IPersistenceEngine.class));
        importer.setFormat("word");
        try {
            server.asAdmin(() -> {
                importer.doImport(new ImportConfiguration(new ByteArrayInputStream("<objects/>".getBytes(StandardCharsets.UTF_8)),
                        ContextId.getGlobalContextId(), null), new NullLogger());
                return null;
            });
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Project scope is required", e.getCause().getMessage());
        }
    }

    /**
     * Behind the licence checks, a LiveDoc exported by the registered "wordLiveDoc" exporter is
     * imported into a project: a new work item per exported one, with its title.
     */
    @Test
    public void liveDocImportCreatesTheExportedWorkItems() throws Exception {
        server.writeRepoFile("/.cydevia/tracker/export_templates/wordLiveDoc/empty.xml", "<objects/>");
        ExportTemplate template = new ExportTemplate(repositoryService,
                Location.getLocationWithRepository("default", "/.cydevia/tracker/export_templates/wordLiveDoc/empty.xml"), null);
        // The job is joined inside this call so it runs to its end while the LiveDoc export
        // licence applies.
        IExport export = server.withLiveDocExportLicensed(() -> {
            IExport started = server.asAdmin(() -> exportManager.startExport(exportManager.getExporterDescriptor("wordLiveDoc"), table(template)));
            started.getJob().join();
            return started;
        });
        assertEquals(export.getJob().getStatus().getMessage(), true, export.isSuccessful());
        // Reads the whole exported LiveDoc into memory so it can be imported into another project.
        byte[] liveDoc = StreamUtils.suckStreamThenClose(export.getResult());

        // A separate target project with its own "task" type and status enumerations, so the
        // imported items are new ones.
        IProject target = server.createProject("copy");
        server.writeEnumeration("copy", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("copy", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        LiveDocImporter importer = new LiveDocImporter();
        importer.setTrackerService(server.licensedFor("canUseLiveDocsImport"));
        importer.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        importer.setPersistenceEngine(PlatformContext.getPlatform().lookupService(IPersistenceEngine.class));
        importer.setFormat("word");
        server.asAdmin(() -> {
            server.inTx(() -> {
                try {
                    importer.doImport(new ImportConfiguration(new ByteArrayInputStream(liveDoc), target.getContextId(), null), new NullLogger());
                } catch (Exception e) {
                    // doImport's exceptions are rethrown unchecked so they can leave the
                    // transaction lambda.
                    throw new IllegalStateException(e);
                }
            });
            return null;
        });

        List<String> titles = new ArrayList<String>();
        for (Object o : trackerService.queryWorkItems("copy", "type:task")) {
            titles.add(((IWorkItem) o).getTitle());
        }
        // Sorted, because the query's order is not relied on.
        Collections.sort(titles);
        assertEquals("[Check the pump, Order spare parts]", titles.toString());
    }

    /** The work items PL-1 and PL-2 with their id and title, as the export dialog hands them to an exporter. */
    private static TableExportConfiguration table(ExportTemplate template) {
        List<IWorkItem> items = Arrays.asList(trackerService.getWorkItem("plan", "PL-1"), trackerService.getWorkItem("plan", "PL-2"));
        return new TableExportConfiguration(new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class), items), "project.id:plan",
                "UTF-8", Arrays.asList("id", "title"), template, new HashMap<String, Object>());
    }

    private static byte[] export(IExporter exporter, IExportConfiguration config) {
        return server.asAdmin(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(config, out);
            return out.toByteArray();
        });
    }

    private static List<String> texts(Document doc, String tag) {
        List<String> texts = new ArrayList<String>();
        NodeList nodes = doc.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().replaceFirst(".*:", "").equals(tag)) {
                texts.add(nodes.item(i).getTextContent().trim());
            }
        }
        return texts;
    }

    /** CSV export behind its licence check: the rows of the work items, semicolon-separated and quoted. */
    @Test
    public void csvExportWritesARowPerWorkItem() throws Exception {
        // Each field is expected in double quotes, with ";" between fields.
        String csv = new String(export(new CSVExporter(server.licensedFor("canUseExport"), new DefaultExportHelper()), table(null)), StandardCharsets.UTF_8);

        assertTrue(csv, csv.contains("\"PL-1\";\"Check the pump\""));
        assertTrue(csv, csv.contains("\"PL-2\";\"Order spare parts\""));
    }

    /** Excel export behind its licence check: a spreadsheet (XML) with a cell per field of each work item. */
    @Test
    public void excelExportWritesACellPerField() throws Exception {
        ExcelTableExporter exporter = new ExcelTableExporter(new DefaultExportHelper());
        exporter.setTrackerService(server.licensedFor("canUseWordExcelExport"));
        Document sheet = DOMHelper.parseDocument(new ByteArrayInputStream(export(exporter, table(null))), null);

        List<String> data = texts(sheet, "Data");
        assertTrue(data.toString(), data.containsAll(Arrays.asList("PL-1", "Check the pump", "PL-2", "Order spare parts")));
    }

    /** MS Project export behind its licence check: a task per work item in the project file. */
    @Test
    public void msProjectExportWritesATaskPerWorkItem() throws Exception {
        ProjectExporter exporter = new ProjectExporter(new DefaultExportHelper());
        exporter.setTrackerService(server.licensedFor("canUseMSProjectImpExp"));
        Document file = DOMHelper.parseDocument(new ByteArrayInputStream(export(exporter, table(null))), null);

        List<String> names = texts(file, "Name");
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Check the pump", "Order spare parts")));
    }

    /** XML export behind its licence check: with an empty template, each work item with its fields. */
    @Test
    public void xmlExportWritesTheFieldsOfTheWorkItems() throws Exception {
        // An empty template file; the assertions expect the generated XML with one workItem
        // element per work item.
        server.writeRepoFile("/.cydevia/exporter/xml/plain.xsl", "");
        ExportTemplate template = new ExportTemplate(repositoryService, Location.getLocationWithRepository("default", "/.cydevia/exporter/xml/plain.xsl"), null);
        Document xml = DOMHelper.parseDocument(new ByteArrayInputStream(export(new XmlExporter(repositoryService, server.licensedFor("canUseXmlExport"),
                new XmlGenerator()), table(template))), null);

        assertEquals(2, xml.getElementsByTagName("workItem").getLength());
        // Titles are matched by local name, in document order.
        assertEquals("[Check the pump, Order spare parts]", texts(xml, "title").toString());
    }

    /**
     * Sorted ids, so comparing them does not depend on the order of the descriptors.
     */
    private static String ids(Collection<IExporterDescriptor> descriptors) {
        List<String> ids = new ArrayList<String>();
        for (IExporterDescriptor descriptor : descriptors) {
            ids.add(descriptor.getId());
        }
        Collections.sort(ids);
        return ids.toString();
    }
}
