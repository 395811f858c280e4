package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.importers.excel.NullLogger;
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.ExcelRoundTripExporter;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelRoundTripImporter;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.Location;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Excel round trip of part 009 with the services the start registers: work items exported into
 * the round-trip workbook, a cell changed in it, and the workbook imported back.
 */
public class Part009ExcelRoundTripTest {

    private static TrackerServerFixture server;
    private static ITrackerService trackerService;
    private static ITransactionService txService;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-roundtrip-test");
        trackerService = server.trackerService;
        txService = server.txService;
        project = server.createProject("plan");
        server.writeEnumeration("plan", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("plan", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("plan", "workitem-link-role", "<option id=\"relates_to\" name=\"relates to\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(project, "PL-1", "Check the pump", "task"));
            return null;
        });
    }

    /** Export, change the title cell in the workbook, import: the work item has the new title. */
    @Test
    public void changedCellReachesTheWorkItem() throws Exception {
        SmlDocument workbook = SmlDocument.fromInputStream(new ByteArrayInputStream(export("PL-1")));
        SmlTable workItems = workbook.getTable("WorkItems");
        int titleColumn = workItems.getColumnHeaders().indexOf("Title");
        SmlCell title = workItems.getDataRows().get(0).getCell(titleColumn);
        assertEquals("Check the pump", title.getString());
        title.setString("Check the valve");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        workbook.writeToAndClose(changed);

        importWorkbook(changed.toByteArray());
        assertEquals("Check the valve", trackerService.getWorkItem("plan", "PL-1").getTitle());
    }

    /** Work items with a link between them and a comment: every changed title comes back. */
    @Test
    public void linkedWorkItemsComeBackWithTheirTitles() throws Exception {
        ILinkRoleOpt relates = trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to");
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "PL-2", "Fill the tank", "task");
                server.saveWorkItem(project, "PL-3", "Drain the tank", "task");
            });
            server.inTx(() -> {
                IWorkItem first = trackerService.getWorkItem("plan", "PL-2");
                first.addLinkedItem(trackerService.getWorkItem("plan", "PL-3"), relates, null, false);
                first.save();
                first.createComment(Text.plain("Which tank?")).save();
            });
            return null;
        });
        SmlDocument workbook = SmlDocument.fromInputStream(new ByteArrayInputStream(export("PL-2", "PL-3")));
        SmlTable workItems = workbook.getTable("WorkItems");
        int titleColumn = workItems.getColumnHeaders().indexOf("Title");
        for (SmlTable.IRowData row : workItems.getDataRows()) {
            row.getCell(titleColumn).setString(row.getCell(titleColumn).getString() + " twice");
        }
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        workbook.writeToAndClose(changed);

        importWorkbook(changed.toByteArray());
        assertEquals("Fill the tank twice", trackerService.getWorkItem("plan", "PL-2").getTitle());
        assertEquals("Drain the tank twice", trackerService.getWorkItem("plan", "PL-3").getTitle());
        assertEquals(1, trackerService.getWorkItem("plan", "PL-2").getLinkedWorkItemsStructsDirect().size());
    }

    /**
     * A comment marker in the description of a document's work item, as the editor saves it, goes out as "{comment:N}"
     * with the text after it, and comes back as the marker.
     */
    @Test
    public void commentMarkerInTheDescriptionComesBack() throws Exception {
        ILinkRoleOpt relates = trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to");
        String id = server.asAdmin(() -> {
            String[] made = new String[1];
            server.inTx(() -> {
                IModule module = trackerService.getModuleManager().createModule(project, Location.getLocation("Specs"),
                        "Lid", "Lid", new ArrayList<>(), relates, false);
                module.save();
                IWorkItem workItem = module.createWorkItem("task");
                workItem.setDescription(Text.html("Use the <span id=\"cydevia-comment:5\" contentEditable=\"false\"/>red seal"));
                workItem.save();
                module.save();
                made[0] = workItem.getId();
            });
            return made[0];
        });
        SmlDocument workbook = SmlDocument.fromInputStream(new ByteArrayInputStream(export(id)));
        SmlTable workItems = workbook.getTable("WorkItems");
        SmlCell description = workItems.getDataRows().get(0).getCell(workItems.getColumnHeaders().indexOf("Description"));
        assertEquals("Use the {comment:5}red seal", description.getString());
        description.setString(description.getString() + " only");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        workbook.writeToAndClose(changed);

        importWorkbook(changed.toByteArray());
        assertEquals("Use the <span id=\"cydevia-comment:5\" contentEditable=\"false\"/>red seal only",
                trackerService.getWorkItem("plan", id).getDescription().getContent());
    }

    /** The round-trip workbook of the given work items of the project, with their ids, titles and descriptions. */
    private static byte[] export(String... ids) {
        ExcelRoundTripExporter exporter = new ExcelRoundTripExporter();
        exporter.setExportHelper(new DefaultExportHelper());
        exporter.setTrackerService(server.licensedFor("canUseWordExcelExport", "canUseExcelRoundTrip"));
        exporter.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        exporter.setRepositoryService(PlatformContext.getPlatform().lookupService(IRepositoryService.class));
        return server.asAdmin(() -> {
            List<IWorkItem> workItems = new ArrayList<>();
            for (String id : ids) {
                workItems.add(trackerService.getWorkItem("plan", id));
            }
            IExportCommand command = exporter.createExportCommand();
            command.setLogger(new NullLogger());
            TableExportConfiguration config = new TableExportConfiguration(new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class),
                    workItems), "project.id:plan", "UTF-8", Arrays.asList("id", "title", "description"), null, new HashMap<String, Object>());
            config.setContextId(project.getContextId());
            command.setConfiguration(config);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            command.setOutputStream(out);
            command.execute();
            return out.toByteArray();
        });
    }

    /** Imports the workbook into the project; the import must end OK. */
    private static void importWorkbook(byte[] workbook) {
        ExcelRoundTripImporter importer = new ExcelRoundTripImporter();
        importer.setTrackerService(server.licensedFor("canUseWordExcelExport", "canUseExcelRoundTrip"));
        importer.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        importer.setTransactionService(txService);
        IImportCommand.IImportResult result = server.asAdmin(() -> {
            IImportCommand command = importer.createImportCommand();
            command.setLogger(new NullLogger());
            command.setProgressMonitor(new NullProgressMonitor());
            command.setImportConfiguration(new ImportConfiguration(new ByteArrayInputStream(workbook), project.getContextId(), null));
            command.execute();
            return command.getResult();
        });
        assertEquals(String.valueOf(result != null ? result.getMessage() : null), IImportCommand.IImportResult.Status.OK,
                result != null ? result.getStatus() : null);
    }
}
