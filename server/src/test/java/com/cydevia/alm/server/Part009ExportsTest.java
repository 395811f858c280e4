package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.MatrixExportConfiguration;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportTemplate;
import com.cydevia.alm.tracker.internal.exporters.ExcelTraceabilityReportExporter;
import com.cydevia.alm.tracker.internal.exporters.LiveDocExporter;
import com.cydevia.alm.tracker.internal.exporters.WordTemplateExporter;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The exporters of part 009 that the start registers beside the table exporters: the Word 2003 XML
 * template export, the Excel traceability report and the LiveDoc export, each behind its licence check.
 */
public class Part009ExportsTest {

    private static TrackerServerFixture server;
    private static ITrackerService trackerService;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        // Each test class starts its own fixture under its own name; the work items below exist
        // only in it.
        server = TrackerServerFixture.start("alm-009-exports-test");
        trackerService = server.trackerService;
        project = server.createProject("trace");
        server.writeEnumeration("trace", "type", "<option id=\"requirement\" name=\"Requirement\" default=\"true\"/>");
        server.writeEnumeration("trace", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("trace", "workitem-link-role", "<option id=\"verifies\" name=\"verifies\" default=\"true\"/>");
        // The option can be wrapped only after the link role enumeration that defines "verifies"
        // is written.
        ILinkRoleOpt verifies = trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("verifies");
        // asAdmin takes a lambda that returns a value, hence the "return null".
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "TR-1", "Tank holds 200 litres", "requirement");
                server.saveWorkItem(project, "TR-2", "Fill the tank and measure", "requirement");
            });
            // The link is added in a second transaction, after the first has saved both work
            // items: TR-2 verifies TR-1.
            server.inTx(() -> {
                IWorkItem test = trackerService.getWorkItem("trace", "TR-2");
                test.addLinkedItem(trackerService.getWorkItem("trace", "TR-1"), verifies, null, false);
                test.save();
            });
            return null;
        });
    }

    /** The Word template export with the default template: a paragraph per work item with its id and title. */
    @Test
    public void wordTemplateExportWritesAParagraphPerWorkItem() throws Exception {
        WordTemplateExporter exporter = new WordTemplateExporter();
        exporter.setExportHelper(new DefaultExportHelper());
        // The exporter's tracker service is one that passes the "canUseWordExcelExport" licence
        // check.
        exporter.setTrackerService(server.licensedFor("canUseWordExcelExport"));
        exporter.setRepositoryService(server.repositoryService);
        Document doc = DOMHelper.parseDocument(new ByteArrayInputStream(export(exporter, table())), null);

        assertEquals("w:wordDocument", doc.getDocumentElement().getTagName());
        // Paragraphs are matched by local name, so "w:p" counts as "p".
        List<String> paragraphs = texts(doc, "p");
        assertTrue(paragraphs.toString(), paragraphs.contains("TR-1 - Tank holds 200 litres"));
        assertTrue(paragraphs.toString(), paragraphs.contains("TR-2 - Fill the tank and measure"));
        // the template's own elements are gone
        assertEquals(0, doc.getElementsByTagName("workitems").getLength() + doc.getElementsByTagName("workitem").getLength());
    }

    /** The traceability report of work items against work items: each row work item with the work items it links to and from. */
    @Test
    public void traceabilityReportListsTheLinkedWorkItems() throws Exception {
        ExcelTraceabilityReportExporter exporter = new ExcelTraceabilityReportExporter(new DefaultExportHelper());
        exporter.setTrackerService(server.licensedFor("canUseExcelTraceabilityReportExport"));
        // Rows and columns both come from project "trace": TR-2 as the only row, TR-1 as the only
        // column.
        MatrixExportConfiguration matrix = new MatrixExportConfiguration("UTF-8", new ArrayList<String>(), null, new HashMap<String, Object>());
        matrix.setRows("project.id:trace", workItems("TR-2"), false);
        matrix.setColumns("project.id:trace", workItems("TR-1"), false);
        Document sheet = DOMHelper.parseDocument(new ByteArrayInputStream(export(exporter, matrix)), null);

        List<String> data = texts(sheet, "Data");
        // The cell after a row's title cell lists the links. Here that is TR-2's link that
        // verifies TR-1.
        int row = data.indexOf("TR-2 - Fill the tank and measure");
        assertTrue(data.toString(), row >= 0);
        assertEquals("verifies: TR-1 - Tank holds 200 litres", data.get(row + 1));
    }

    /** The matrix export job (no licence check of its own): a cell per row and column work item, marking the links between them. */
    @Test
    public void matrixExportJobMarksTheLinksBetweenRowsAndColumns() throws Exception {
        IExportManager exportManager = PlatformContext.getPlatform().lookupService(IExportManager.class);
        MatrixExportConfiguration matrix = new MatrixExportConfiguration("UTF-8", new ArrayList<String>(), null, new HashMap<String, Object>());
        matrix.setRows("project.id:trace", workItems("TR-1", "TR-2"), false);
        matrix.setColumns("project.id:trace", workItems("TR-1", "TR-2"), false);
        // The export runs as a job. It is joined before its status and result are read, and its
        // status message becomes the failure text.
        IExport export = server.asAdmin(() -> exportManager.startExport(exportManager.getExporterDescriptor(IExportManager.EXP_EXCEL_MATRIX), matrix));
        export.getJob().join();
        assertTrue(export.getJob().getStatus().getMessage(), export.isSuccessful());
        Document sheet = DOMHelper.parseDocument(export.getResult(), null);

        List<String> cells = new ArrayList<String>();
        NodeList rows = sheet.getElementsByTagName("Row");
        // Only the last two rows are read, one per work item; each has a title cell and then one
        // cell per column. TR-1's row reads: title, empty (itself), "< verifies" (the link comes
        // from TR-2). TR-2's row reads: title, "> verifies" (the link goes to TR-1), empty.
        for (int i = rows.getLength() - 2; i < rows.getLength(); i++) {
            for (Element cell : DOMHelper.getContainedElements(rows.item(i), "Cell")) {
                cells.add(cell.getTextContent().trim());
            }
        }
        assertEquals("[TR-1 - Tank holds 200 litres, , < verifies, TR-2 - Fill the tank and measure, > verifies, ]", cells.toString());
    }

    /**
     * The LiveDoc export (Word format) into an empty template: the work items with their comments, a
     * comment's title put before its text.
     */
    @Test
    public void liveDocExportAddsTheWorkItemsAndTheirComments() throws Exception {
        server.asAdmin(() -> {
            // A comment on TR-1 with the title "Measured" and the text "checked twice"; the export
            // is expected to write "Measured: checked twice".
            server.inTx(() -> trackerService.getWorkItem("trace", "TR-1").createComment(Text.plain("checked twice"), "Measured", null).save());
            return null;
        });
        server.writeRepoFile("/.cydevia/tracker/export_templates/wordLiveDoc/empty.xml", "<objects/>");
        ExportTemplate template = new ExportTemplate(server.repositoryService,
                Location.getLocationWithRepository("default", "/.cydevia/tracker/export_templates/wordLiveDoc/empty.xml"), null);
        LiveDocExporter exporter = new LiveDocExporter();
        exporter.setPersistenceEngine(PlatformContext.getPlatform().lookupService(IPersistenceEngine.class));
        exporter.setFormat("word");
        // The LiveDoc licence applies only while the export runs inside this call.
        Document doc = server.withLiveDocExportLicensed(() -> DOMHelper.parseDocument(new ByteArrayInputStream(export(exporter,
                new TableExportConfiguration(workItems("TR-1", "TR-2"), "project.id:trace", "UTF-8", Arrays.asList("id", "title"), template,
                        new HashMap<String, Object>()))), null));

        List<String> titles = new ArrayList<String>();
        List<String> commentTexts = new ArrayList<String>();
        // getElementsByTagName walks the document in order, so a comment object comes right after
        // its work item.
        NodeList objects = doc.getElementsByTagName("object");
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            titles.add(object.getAttribute("prototype") + ":" + field(object, "title"));
            if ("Comment".equals(object.getAttribute("prototype"))) {
                commentTexts.add(field(object, "text"));
            }
        }
        assertEquals("[WorkItem:Tank holds 200 litres, Comment:Measured, WorkItem:Fill the tank and measure]", titles.toString());
        assertEquals(1, commentTexts.size());
        assertTrue(commentTexts.get(0), commentTexts.get(0).contains("Measured: checked twice"));
    }

    /** The text of the object's field of the id. */
    private static String field(Element object, String id) {
        for (Element field : DOMHelper.getContainedElements(object, "field")) {
            if (id.equals(field.getAttribute("id"))) {
                return field.getTextContent();
            }
        }
        return null;
    }

    /**
     * Keeps the order of the ids given.
     */
    private static PObjectList workItems(String... ids) {
        List<IWorkItem> items = new ArrayList<IWorkItem>();
        for (String id : ids) {
            items.add(trackerService.getWorkItem("trace", id));
        }
        return new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class), items);
    }

    private static TableExportConfiguration table() {
        return new TableExportConfiguration(workItems("TR-1", "TR-2"), "project.id:trace", "UTF-8", Arrays.asList("id", "title"), null,
                new HashMap<String, Object>());
    }

    /**
     * Runs the export as admin and holds the whole output in memory.
     */
    private static byte[] export(IExporter exporter, IExportConfiguration config) {
        return server.asAdmin(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(config, out);
            return out.toByteArray();
        });
    }

    /** The text of each element of the (local) name. */
    private static List<String> texts(Document doc, String localName) {
        List<String> texts = new ArrayList<String>();
        NodeList nodes = doc.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            // The greedy ".*:" strips everything up to the last colon: "ss:Data" gives "Data", and
            // a name without a prefix stays as it is.
            if (nodes.item(i).getNodeName().replaceFirst(".*:", "").equals(localName)) {
                texts.add(nodes.item(i).getTextContent().trim());
            }
        }
        return texts;
    }
}
