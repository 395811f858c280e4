package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.TableExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.importer.ImportConfiguration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import and export side of part 009 as the start joins it: the "tracker.import" job run by
 * the import manager, and the "tracker.export" job run by the export manager with the exporters
 * it offers per export type.
 */
public class Part009ImportTest {

    private static IImportManager importManager;
    private static IExportManager exportManager;
    private static ISecurityService securityService;

    @BeforeClass
    public static void start() throws Exception {
        File data = Files.createTempDirectory("alm-009-import-test").toFile();
        System.setProperty("alm.data", data.getPath());
        Files.write(new File(data, "roles.properties").toPath(), "admin=admin\n".getBytes(StandardCharsets.ISO_8859_1));
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(data, "tomcat").getPath());
        Context web = tomcat.addContext("", new File(data, "tomcat").getPath());
        Main.start(web);

        importManager = PlatformContext.getPlatform().lookupService(IImportManager.class);
        exportManager = PlatformContext.getPlatform().lookupService(IExportManager.class);
        securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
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

    /** The MS Project import reads the file, then refuses a target that is not a project. */
    @Test
    public void msProjectImportOutsideAProjectEndsWithTheCodesMessage() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Project xmlns=\"http://schemas.microsoft.com/project\"><Tasks>"
                + "<Task><UID>1</UID><ID>1</ID><Name>Phase one</Name><OutlineLevel>1</OutlineLevel><Summary>1</Summary></Task>"
                + "<Task><UID>2</UID><ID>2</ID><Name>Write the spec</Name><OutlineLevel>2</OutlineLevel><Work>PT16H0M0S</Work></Task>"
                + "</Tasks></Project>";
        IImportInfo info = asAdmin(() -> importManager.startImport(importManager.getImporterDescriptor("msproject"),
                new ImportConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContextId.getGlobalContextId(), null)));
        info.getJob().join();

        assertTrue(info.isFinished());
        assertFalse(info.isSuccessful());
        assertEquals("Project scope is required", info.getJob().getStatus().getMessage());
    }

    /** Without a licence the export job ends with the exporter's refusal, and writes nothing. */
    @Test
    public void csvExportJobIsRefusedWithoutLicence() throws Exception {
        IExport export = asAdmin(() -> exportManager.startExport(exportManager.getExporterDescriptor("csv"),
                new TableExportConfiguration(new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class),
                        Collections.emptyList()), "", "UTF-8", Arrays.asList("id", "title"), null, new HashMap<String, Object>())));
        export.getJob().join();

        assertFalse(export.isSuccessful());
        assertEquals("core.export.notAllowed", export.getJob().getStatus().getMessage());
    }

    @Test
    public void exportersAreRegisteredForTheirExportTypes() {
        assertEquals("[csv, excel, msproject, pdf, xml]", ids(exportManager.getExporterDescriptors("table")));
        assertEquals("[csv, excel]", ids(exportManager.getExporterDescriptors("tree")));
    }

    private static String ids(Collection<IExporterDescriptor> descriptors) {
        List<String> ids = new ArrayList<String>();
        for (IExporterDescriptor descriptor : descriptors) {
            ids.add(descriptor.getId());
        }
        Collections.sort(ids);
        return ids.toString();
    }
}
