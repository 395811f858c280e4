package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.importers.excel.NullLogger;
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.ExcelRoundTripExporter;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelRoundTripImporter;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The Excel round trip of part 009 with the services the start registers: work items exported into
 * the round-trip workbook, a cell changed in it, and the workbook imported back.
 */
public class Part009ExcelRoundTripTest {

    private static ITrackerService trackerService;
    private static ITransactionService txService;
    private static ISecurityService securityService;
    private static IProject project;

    private static void start() throws Exception {
        File data = Files.createTempDirectory("alm-009-roundtrip-test").toFile();
        System.setProperty("alm.data", data.getPath());
        Files.write(new File(data, "roles.properties").toPath(), "admin=admin\n".getBytes(StandardCharsets.ISO_8859_1));
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(data, "tomcat").getPath());
        Context web = tomcat.addContext("", new File(data, "tomcat").getPath());
        Main.start(web);
        trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);

        writeRepoFile("/.cydevia/projects/templates/empty/template.properties", "name=Empty\n");
        writeRepoFile("/.cydevia/projects/templates/empty/access.template", "[groups]\n{$project_id}-admins = {$current_user}\n");
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        asAdmin(() -> {
            inTx(() -> projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/plan"), "plan",
                    "empty", Collections.<String, String>emptyMap()));
            return null;
        });
        project = projectService.getProject("plan");
        String fields = "/plan/.cydevia/tracker/fields/";
        writeRepoFile(fields + "type-enum.xml", "<enumeration><option id=\"task\" name=\"Task\" default=\"true\"/></enumeration>");
        writeRepoFile(fields + "status-enum.xml", "<enumeration><option id=\"open\" name=\"Open\" default=\"true\"/></enumeration>");
        asAdmin(() -> {
            inTx(() -> {
                IWorkItem wi = trackerService.createWorkItem(project);
                wi.setValue("id", "PL-1");
                wi.setTitle("Check the pump");
                wi.setEnumerationValue("type", "task");
                wi.setEnumerationValue("status", "open");
                wi.save();
            });
            return null;
        });
    }

    private static void inTx(Runnable action) {
        txService.beginTx();
        boolean fail = true;
        try {
            action.run();
            fail = false;
        } finally {
            txService.endTx(fail);
        }
    }

    private static void writeRepoFile(String path, String content) {
        ILocation loc = Location.getLocationWithRepository("default", path);
        PlatformContext.getPlatform().lookupService(IRepositoryService.class).getConnection(loc)
                .setContent(loc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the action as admin, whose subject the test sets up itself (as after a login). */
    private static <T> T asAdmin(Callable<T> action) {
        Subject subject = ((SecurityService) securityService).createSubject("admin");
        return securityService.doAsUser(subject, (PrivilegedAction<T>) () -> {
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The tracker service as a licensed installation has it: its policy grants the named feature checks. */
    private static ITrackerService licensedFor(String... featureChecks) {
        ITrackerPolicy policy = trackerService.getTrackerPolicy();
        List<String> granted = Arrays.asList(featureChecks);
        ITrackerPolicy granting = (ITrackerPolicy) Proxy.newProxyInstance(Part009ExcelRoundTripTest.class.getClassLoader(),
                new Class<?>[] { ITrackerPolicy.class }, (p, method, args) -> granted.contains(method.getName()) ? Boolean.TRUE
                        : invoke(method, policy, args));
        return (ITrackerService) Proxy.newProxyInstance(Part009ExcelRoundTripTest.class.getClassLoader(), new Class<?>[] { ITrackerService.class },
                (p, method, args) -> "getTrackerPolicy".equals(method.getName()) ? granting : invoke(method, trackerService, args));
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Export, change the title cell in the workbook, import: the work item has the new title. */
    @Test
    public void changedCellReachesTheWorkItem() throws Exception {
        start();
        ITrackerService licensed = licensedFor("canUseWordExcelExport", "canUseExcelRoundTrip");
        ExcelRoundTripExporter exporter = new ExcelRoundTripExporter();
        exporter.setExportHelper(new DefaultExportHelper());
        exporter.setTrackerService(licensed);
        exporter.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        exporter.setRepositoryService(PlatformContext.getPlatform().lookupService(IRepositoryService.class));
        byte[] exported = asAdmin(() -> {
            IExportCommand command = exporter.createExportCommand();
            command.setLogger(new NullLogger());
            TableExportConfiguration config = new TableExportConfiguration(new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class),
                    Arrays.asList(trackerService.getWorkItem("plan", "PL-1"))), "project.id:plan", "UTF-8", Arrays.asList("id", "title"), null,
                    new HashMap<String, Object>());
            config.setContextId(project.getContextId());
            command.setConfiguration(config);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            command.setOutputStream(out);
            command.execute();
            return out.toByteArray();
        });

        SmlDocument workbook = SmlDocument.fromInputStream(new ByteArrayInputStream(exported));
        SmlTable workItems = workbook.getTable("WorkItems");
        int titleColumn = workItems.getColumnHeaders().indexOf("Title");
        SmlCell title = workItems.getDataRows().get(0).getCell(titleColumn);
        assertEquals("Check the pump", title.getString());
        title.setString("Check the valve");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        workbook.writeToAndClose(changed);

        ExcelRoundTripImporter importer = new ExcelRoundTripImporter();
        importer.setTrackerService(licensed);
        importer.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        importer.setTransactionService(txService);
        IImportCommand.IImportResult result = asAdmin(() -> {
            IImportCommand command = importer.createImportCommand();
            command.setLogger(new NullLogger());
            command.setProgressMonitor(new NullProgressMonitor());
            command.setImportConfiguration(new ImportConfiguration(new ByteArrayInputStream(changed.toByteArray()),
                    project.getContextId(), null));
            command.execute();
            return command.getResult();
        });

        assertEquals(String.valueOf(result != null ? result.getMessage() : null), IImportCommand.IImportResult.Status.OK,
                result != null ? result.getStatus() : null);
        assertEquals("Check the valve", trackerService.getWorkItem("plan", "PL-1").getTitle());
    }
}
