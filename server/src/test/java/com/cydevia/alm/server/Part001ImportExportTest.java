package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.reqif.ReqIfService;
import com.cydevia.alm.shared.tracker.create.ImportRichPageDialog;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.ui.client.importer.WordImportService;
import com.cydevia.alm.ui.client.roundtrip.RoundTripService;
import com.cydevia.portal.shared.roundtrip.ValidationMessage;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.ui.client.diagrams.DiagramService;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfExporter;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfHtmlPreprocessor;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;

/** The web front's import and export services, called as the client calls them on their mounted paths. */
public class Part001ImportExportTest {

    /**
     * One client and server serve every test of the class, so project "ie" and anything a test
     * adds to it stay visible to the tests that run after it.
     */
    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once, before any test: the project, its enumerations and the two work items below
        // must exist before the tests query "type:task".
        rpc = GwtRpc.start("alm-001-importexport-test");
        IProject project = rpc.server.createProject("ie");
        // Each enumeration gets a single option marked as the default. They are written before the
        // work items are saved, so the "task" type used below exists by then.
        rpc.server.writeEnumeration("ie", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        rpc.server.writeEnumeration("ie", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        rpc.server.writeEnumeration("ie", "severity", "<option id=\"normal\" name=\"Normal\" default=\"true\"/>");
        rpc.server.writeEnumeration("ie", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
        // The saves need admin rights and one transaction. The asAdmin lambda must return a value,
        // so it returns null.
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                rpc.server.saveWorkItem(project, "IE-1", "Pump starts", "task");
                rpc.server.saveWorkItem(project, "IE-2", "Pump stops", "task");
            });
            return null;
        });
    }

    /**
     * Builds one axis of a matrix export over project "ie". With revisions true the axis is of
     * revisions, and revisionsCount is fixed at 5 for every axis built here.
     */
    private static TrMatrixQuery query(String query, boolean revisions) {
        TrMatrixQuery matrix = new TrMatrixQuery();
        matrix.query = query;
        matrix.revisions = revisions;
        matrix.revisionsCount = 5;
        matrix.scope = new ProjectScope("ie");
        return matrix;
    }

    /**
     * Starts the export and fetches its state again every 100 ms, up to 100 times (about 10 s). It
     * returns the last state even if the export has not finished, so a slow export fails the
     * caller's isSuccessful check rather than this loop.
     */
    private static JSExporter.JSExport export(String exporterId, JSExporter.JSExportConfiguration config) throws Exception {
        ImportExportDataService service = rpc.service(ImportExportDataService.class);
        JSExporter.JSExport export = service.startExport(exporterId, config, new ProjectScope("ie"));
        for (int i = 0; i < 100 && !export.isFinished(); i++) {
            Thread.sleep(100);
            export = service.getExport(export.getId());
        }
        return export;
    }

    /**
     * Reads the job's status message from the export manager in this JVM. The refusals asserted
     * below are checked against this message, not against the state the client receives.
     */
    private static String jobMessage(JSExporter.JSExport export) {
        return PlatformContext.getPlatform().lookupService(IExportManager.class).getExport(export.getId()).getJob().getStatus().getMessage();
    }

    /**
     * Exports run as the job tracker.export: the matrix of the work items with themselves; rows and columns
     * both of revisions are refused by the exporter; the CSV export is refused behind the licence.
     */
    @Test
    public void exportsRunAsJobs() throws Exception {
        // Rows and columns use the same query, so each axis lists both work items under a label
        // such as "IE-1 - Pump starts".
        JSExporter.JSExport matrix = export(IExportManager.EXP_EXCEL_MATRIX, new JSExporter.JSMatrixExportConfiguration(query("type:task", false),
                query("type:task", false), null, new ArrayList<>(), "UTF-8", null, new LinkedHashMap<>()));
        assertTrue(matrix.getStatusMessage(), matrix.isSuccessful());
        String sheet;
        // The result stream is closed by the try block and decoded as UTF-8 before the labels are
        // searched.
        try (InputStream in = PlatformContext.getPlatform().lookupService(IExportManager.class).getExport(matrix.getId()).getResult()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            sheet = out.toString(StandardCharsets.UTF_8.name());
        }
        assertTrue(sheet, sheet.contains("IE-1 - Pump starts") && sheet.contains("IE-2 - Pump stops"));

        // Both axes are of revisions here, which the exporter refuses while the job is running.
        JSExporter.JSExport revisions = export(IExportManager.EXP_EXCEL_MATRIX, new JSExporter.JSMatrixExportConfiguration(query("", true),
                query("", true), null, new ArrayList<>(), "UTF-8", null, new LinkedHashMap<>()));
        assertFalse(revisions.isSuccessful());
        assertEquals("Rows and columns cannot both be Revisions", jobMessage(revisions));

        // A flat tree query over the tasks. The CSV export's refusal is reported as the message
        // key core.export.notAllowed, not as translated text.
        WITreeQuery flat = new WITreeQuery();
        flat.query = "type:task";
        flat.flat = true;
        JSExporter.JSExport csv = export(IExportManager.EXP_CSV, new JSExporter.JSTreeExportConfiguration(flat, new ArrayList<>(), "UTF-8", null,
                new LinkedHashMap<>()));
        assertFalse(csv.isSuccessful());
        assertTrue(jobMessage(csv), jobMessage(csv).contains("core.export.notAllowed"));
    }

    /** A PDF export's table and paragraph kept with the next: one table keeps the three together, the table first. */
    @Test
    public void pdfKeepsTableAndParagraphsTogether() {
        // The table and the first paragraph keep with the next element, so all three elements end
        // up in one wrapping table with "page-break-inside: avoid", one row each in the original
        // order. "Two" is included only because "One" keeps with it.
        String table = "<table data-keep-next=\"true\"><tr><td>T</td></tr></table>";
        assertEquals("<table style=\"page-break-inside: avoid;width:100%;\"><tr><td>" + table + "</td></tr><tr><td><p data-keep-next=\"true\">One</p></td></tr>"
                + "<tr><td><p>Two</p></td></tr></table>", new PdfHtmlPreprocessor(true, PdfExporter.ExportType.PDF)
                .execute(table + "<p data-keep-next=\"true\">One</p><p>Two</p>"));
    }

    /** The status of a PDF export that the client asked an id for and that has not started: none. */
    @Test
    public void pdfExportStatus() {
        // A freshly requested id has no status until an export starts under it, and every request
        // yields a new id.
        ImportExportDataService service = rpc.service(ImportExportDataService.class);
        String id = service.requestPdfExportId();
        assertNull(service.getPdfExportStatus(id));
        assertFalse(id.equals(service.requestPdfExportId()));
    }

    /**
     * The MS Project import of an uploaded file as the job tracker.import: a work item per task; a file
     * outside the upload folder is refused.
     */
    @Test
    public void importRunsAsJob() throws Exception {
        // Only the file's name reaches the server. The test relies on the server looking for
        // uploads in java.io.tmpdir.
        File uploaded = File.createTempFile("upload", ".xml", new File(System.getProperty("java.io.tmpdir")));
        // Two top-level tasks (OutlineLevel 1), so each one becomes a work item of its own.
        Files.write(uploaded.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Project xmlns=\"http://schemas.microsoft.com/project\"><Tasks>"
                + "<Task><UID>1</UID><ID>1</ID><Name>Valve checked</Name><OutlineLevel>1</OutlineLevel></Task>"
                + "<Task><UID>2</UID><ID>2</ID><Name>Valve replaced</Name><OutlineLevel>1</OutlineLevel></Task>"
                + "</Tasks></Project>").getBytes(StandardCharsets.UTF_8));
        ImportExportDataService service = rpc.service(ImportExportDataService.class);
        // The call returns the import's final state, so finished and successful are checked
        // without polling.
        JSImportData.JSImportInfo info = service.startImport("msproject", JSImportData.JSImporter.IMPORT_TYPE_WORKITEMS, false, false,
                uploaded.getName(), null, null, new ProjectScope("ie"));
        assertTrue(info.statusMessage, info.finished && info.successful);
        List<String> titles = rpc.server.asAdmin(() -> {
            List<String> found = new ArrayList<>();
            // "type:task" also returns IE-1 and IE-2 from the setup, hence containsAll rather than
            // equality. The imported items get the ids WI-1 and WI-2.
            for (Object item : rpc.server.trackerService.queryWorkItems("ie", "type:task")) {
                found.add(((IWorkItem) item).getId() + " " + ((IWorkItem) item).getTitle());
            }
            return found;
        });
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("WI-1 Valve checked", "WI-2 Valve replaced")));

        try {
            // The same name behind "../" points outside the upload folder and fails with a
            // FileNotFoundException.
            service.startImport("msproject", JSImportData.JSImporter.IMPORT_TYPE_WORKITEMS, false, false, "../" + uploaded.getName(), null, null,
                    new ProjectScope("ie"));
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FileNotFoundException"));
        }
    }

    /** The ReqIF exchange talks to the synchronizer, which is not installed here: the client gets its error. */
    @Test
    public void reqIfWithoutTheSynchronizer() {
        try {
            rpc.service(ReqIfService.class).reqIfFileExists("ie", "spec.reqifz");
            fail();
        } catch (GwtRpc.RpcFailure e) {
            // "500 ERR:" marks a server error. The diagram test below expects "500 MSG:", which
            // marks a message meant for the user.
            assertTrue(e.getMessage(), e.getMessage().startsWith("500 ERR:") && e.getMessage().contains("The synchronizer is not installed"));
        }
    }

    /**
     * A diagram read from a work item's attachment: the editor's state; uploading one for an
     * editor that is not installed is refused with a message for the user.
     */
    @Test
    public void diagrams() {
        // The id is carried out of inTx in a one-element array because that lambda returns
        // nothing. asAdmin then returns it.
        String attachmentId = rpc.server.asAdmin(() -> {
            String[] id = new String[1];
            rpc.server.inTx(() -> {
                // The attachment holds the diagram source and one editor-state property, zoom = 2.
                IAttachment attachment = rpc.server.trackerService.getWorkItem("ie", "IE-1").createAttachment("flow.xml", "Flow",
                        new ByteArrayInputStream(("<diagram><source>start -> stop</source><state><property><name>zoom</name><value>2</value>"
                                + "</property></state></diagram>").getBytes(StandardCharsets.UTF_8)));
                attachment.save();
                id[0] = attachment.getId();
            });
            return id[0];
        });
        DiagramService diagrams = rpc.service(DiagramService.class);
        // The diagram is addressed as /cydevia/wi-attachment/<project>/<work item>/<attachment
        // id>.
        DiagramData data = diagrams.getDiagramData("/cydevia/wi-attachment/ie/IE-1/" + attachmentId);
        assertEquals("start -> stop", data.getDiagramSource());
        // The editor state comes back as a map, so zoom = 2 prints as {zoom=2}.
        assertEquals("{zoom=2}", String.valueOf(data.getEditorState()));
        try {
            diagrams.uploadDiagram("noSuchEditor", data, new java.util.HashMap<>());
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("500 MSG:"));
        }
    }

    /** The Word import's rules checked before import: a rule of a type the project lacks, and one of no type. */
    @Test
    public void wordImportRulesChecked() {
        // The first rule names type "epic", which the "ie" type enumeration lacks (it has only
        // "task"). The second rule names no type at all. Both problems come back in one string.
        JSWorkItemRule unknownType = new JSWorkItemRule();
        unknownType.setWorkItemType(new JSEnumOption("epic", "Epic", null));
        String problems = rpc.service(WordImportService.class).validateConfiguration(
                new ArrayList<ImportRule>(Arrays.asList(unknownType, new JSWorkItemRule())), new ProjectScope("ie"));
        assertTrue(problems, problems.contains("dialog.import.unknownWIType") && problems.contains("dialog.import.missingWIType"));
    }

    /**
     * A Word file uploaded for the round trip, checked before its import: one that no export wrote is suspect;
     * a file outside the upload folder is refused.
     */
    @Test
    public void roundTripFileChecked() throws Exception {
        File uploaded = File.createTempFile("roundtrip", ".docx", new File(System.getProperty("java.io.tmpdir")));
        // A new package with an empty custom-properties part. No export wrote it, so
        // validateImportFile returns a warning rather than throwing.
        org.docx4j.openpackaging.packages.WordprocessingMLPackage word = org.docx4j.openpackaging.packages.WordprocessingMLPackage.createPackage();
        word.addDocPropsCustomPart();
        word.save(uploaded);
        RoundTripService roundTrip = rpc.service(RoundTripService.class);
        ValidationMessage suspect = roundTrip.validateImportFile(uploaded.getName());
        assertTrue(String.valueOf(suspect), suspect != null && suspect.getMessage().contains("dialog.roundtrip.importSuspectedDocument"));
        try {
            // A name behind "../" is refused with a FileNotFoundException, as in the MS Project
            // import.
            roundTrip.validateImportFile("../" + uploaded.getName());
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FileNotFoundException"));
        }
    }

    /** An export template uploaded for the project and deleted again; a new configuration's name with a slash is refused. */
    @Test
    public void exportTemplates() throws Exception {
        File uploaded = File.createTempFile("template", ".xsl", new File(System.getProperty("java.io.tmpdir")));
        Files.write(uploaded.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>".getBytes(StandardCharsets.UTF_8));
        ImportExportDataService service = rpc.service(ImportExportDataService.class);
        // Both calls return the project's template list after the change, so the added name
        // appears in the first list and is gone from the second.
        List<JSExporter.JSExportTemplate> added = service.setTemplateContent("list.xsl", uploaded.getName(), new ProjectScope("ie"),
                IExportManager.EXP_XML_XML, false);
        assertTrue(String.valueOf(added.size()), added.stream().anyMatch(t -> "list.xsl".equals(t.name)));
        List<JSExporter.JSExportTemplate> left = service.deleteTemplate(IExportManager.EXP_XML_XML, "list.xsl", new ProjectScope("ie"));
        assertFalse(left.stream().anyMatch(t -> "list.xsl".equals(t.name)));
        // The slash in "a/b" makes the name invalid. The refusal is returned as a string, not
        // thrown.
        String refused = service.validateNewConfigurationName("a/b", true, ".xml", new ProjectScope("ie"));
        assertTrue(refused, refused.contains("configurationNameHasInvalidCharacter"));
    }

    /** A rich page imported from an uploaded zip: its page.xml keeps one title field, holding the title given for the import. */
    @Test
    public void richPageImportSetsTheTitle() throws Exception {
        File uploaded = File.createTempFile("page", ".zip", new File(System.getProperty("java.io.tmpdir")));
        // The zip is closed before the import is requested, so page.xml is complete on disk.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(uploaded.toPath()))) {
            zip.putNextEntry(new ZipEntry("page.xml"));
            zip.write("<wiki-page><field id=\"title\">Pump manual</field></wiki-page>".getBytes(StandardCharsets.UTF_8));
        }
        // The page is titled "Valve manual" and named "Valves". The space reference has a null
        // space, and the page is expected under spaces/_default.
        rpc.service(UniversalService.class).persist(new ImportRichPageDialog.ImportRequest("Valve manual", "Valves",
                new SpaceReference("ie", null), "page.zip", uploaded.getName()));
        ILocation file = Location.getLocationWithRepository("default", "/ie/.cydevia/pages/spaces/_default/Valves/page.xml");
        String xml = new String(rpc.server.repositoryService.getReadOnlyConnection(file).getContent(file).readAllBytes(), StandardCharsets.UTF_8);
        // indexOf equal to lastIndexOf means exactly one "<field": the zip's title "Pump manual"
        // was replaced, not kept beside the new one.
        assertTrue(xml, xml.contains("<field id=\"title\">Valve manual</field>") && xml.indexOf("<field") == xml.lastIndexOf("<field"));
    }
}
