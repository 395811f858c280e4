package com.cydevia.alm.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.reindexer.IIndexRefresherJobUnit;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.workreport.WorkReportJobUnitFactory;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.alm.tracker.workreport.WorkReportConfiguration;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.MatrixExportConfiguration;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.AttachmentsServlet;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.portal.internal.server.transformer.AdapterFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 001's servlets as the start serves them, each job as a user's browser asks for it over HTTP. The log-in is refused by
 * the licence; the requests run in a session the test sets up itself: admin's subject, set by a valve of its own.
 */
public class Part001WebTest {

    private static Tomcat tomcat;
    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        File data = Files.createTempDirectory("alm-001-web-test").toFile();
        System.setProperty("alm.data", data.getPath());
        System.setProperty("alm.port", "0");
        Files.write(new File(data, "roles.properties").toPath(), "admin=admin\n".getBytes(StandardCharsets.ISO_8859_1));
        tomcat = Main.boot();
        server = TrackerServerFixture.started();
        tomcat.getHost().getPipeline().addValve(server.asAdminValve());
        // administration is a licensed feature: the session's administration policy grants it (the stand-in licence grants none)
        PlatformContext.getPlatform().registerService(IAdministrationPolicy.class, (IAdministrationPolicy) Proxy.newProxyInstance(
                Part001WebTest.class.getClassLoader(), new Class<?>[] { IAdministrationPolicy.class }, (p, method, args) -> Boolean.TRUE));
        server.writeRepoFile("/.cydevia/ldap.xml", "<ldap/>");
        server.writeRepoFile("/.cydevia/projects/templates/empty/.cydevia/tracker/fields/type-enum.xml", "<enumeration><option id=\"task\"/></enumeration>");
        project = server.createProject("web");
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(project, "W-1", "Valve", "task"));
            return null;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        assertEquals(connection.getURL().toString(), 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String text(String path) throws IOException {
        return new String(body(open(path)), StandardCharsets.UTF_8);
    }

    /** A default icon comes from the bundle's images. */
    @Test
    public void servesADefaultIcon() throws Exception {
        byte[] icon = body(open("/cydevia/icons/default/topicIcons/globe.png"));
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("alm.data"), "bundles/com.cydevia.alm.ui/webapp/ria/images/topicIcons/globe.png").toPath()), icon);
    }

    /** A work item's attachment is downloaded by its id; one that is gone gives a placeholder picture. */
    @Test
    public void downloadsAWorkItemsAttachment() throws Exception {
        String id = server.asAdmin(() -> {
            IAttachment[] made = new IAttachment[1];
            server.inTx(() -> {
                IWorkItem wi = server.trackerService.getWorkItem("web", "W-1");
                made[0] = wi.createAttachment("notes.txt", "Notes", new ByteArrayInputStream("turn left".getBytes(StandardCharsets.UTF_8)));
                made[0].save();
            });
            return made[0].getId();
        });
        HttpURLConnection connection = open("/cydevia/wi-attachment/web/W-1/" + id);
        assertEquals("turn left", new String(body(connection), StandardCharsets.UTF_8));
        assertTrue(connection.getHeaderField("Content-Disposition"), connection.getHeaderField("Content-Disposition").contains("notes.txt"));
        // an attachment that is gone shows the removed attachment's picture
        byte[] removed = body(open("/cydevia/wi-attachment/web/W-1/99"));
        assertArrayEquals(AttachmentsServlet.class.getResourceAsStream(AttachmentsServlet.REMOVED_ATTACHMENT_FILENAME).readAllBytes(), removed);
    }

    /** An attachment whose name has spaces is saved under that name: the spaces are percent-encoded, not plus signs. */
    @Test
    public void downloadsAnAttachmentWithSpacesInItsName() throws Exception {
        String id = server.asAdmin(() -> {
            IAttachment[] made = new IAttachment[1];
            server.inTx(() -> {
                made[0] = server.trackerService.getWorkItem("web", "W-1").createAttachment("field notes.txt", "Notes", new ByteArrayInputStream("go".getBytes(StandardCharsets.UTF_8)));
                made[0].save();
            });
            return made[0].getId();
        });
        HttpURLConnection connection = open("/cydevia/wi-attachment/web/W-1/" + id);
        assertEquals("go", new String(body(connection), StandardCharsets.UTF_8));
        assertTrue(connection.getHeaderField("Content-Disposition"), connection.getHeaderField("Content-Disposition").endsWith("filename*=UTF-8''field%20notes.txt"));
    }

    /** A finished export job's result (the traceability matrix, which no licence check of its own guards) is downloaded by the export's id. */
    @Test
    public void downloadsAFinishedExportsResult() throws Exception {
        IExportManager exportManager = PlatformContext.getPlatform().lookupService(IExportManager.class);
        PObjectList items = new PObjectList(PlatformContext.getPlatform().lookupService(IDataService.class),
                Collections.singletonList(server.trackerService.getWorkItem("web", "W-1")));
        MatrixExportConfiguration matrix = new MatrixExportConfiguration("UTF-8", new ArrayList<String>(), null, new HashMap<String, Object>());
        matrix.setRows("project.id:web", items, false);
        matrix.setColumns("project.id:web", items, false);
        IExport export = server.asAdmin(() -> exportManager.startExport(exportManager.getExporterDescriptor(IExportManager.EXP_EXCEL_MATRIX), matrix));
        export.getJob().join();
        HttpURLConnection connection = open("/cydevia/export?id=" + export.getExportId());
        String sheet = new String(body(connection), StandardCharsets.UTF_8);
        assertTrue(sheet, sheet.contains("W-1 - Valve"));
        assertTrue(connection.getHeaderField("content-disposition"), connection.getHeaderField("content-disposition").startsWith("attachment"));
    }

    /** A project template is downloaded as a zip of its files. */
    @Test
    public void downloadsAProjectTemplate() throws Exception {
        HttpURLConnection connection = open("/cydevia/template-download?id=empty&default=false");
        assertEquals("application/zip", connection.getContentType());
        StringBuilder names = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(connection)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.append(entry.getName()).append(' ');
            }
        }
        assertTrue(names.toString(), names.toString().contains("template.properties"));
    }

    /** An announcement added in the project is then listed there. */
    @Test
    public void addsAnAnnouncementAndListsIt() throws Exception {
        assertEquals(200, post("/cydevia/announcements?project=web", "create=1&title=Downtime&text=Sunday").getResponseCode());
        String page = text("/cydevia/announcements?project=web");
        assertTrue(page, page.contains("Downtime") && page.contains("Sunday") && page.contains("<p>1</p>"));
    }

    /** The registration page shows its form only with its setting; the licence then has no seat for the new user. */
    @Test
    public void registersOnlyWithItsSettingAndALicenceSeat() throws Exception {
        String form = "username=newbie&password=pw&password2=pw&fullname=New+Bie&email=n%40b";
        assertTrue(text("/cydevia/register/").contains("not enabled"));
        assertEquals("/cydevia", post("/cydevia/register/register", form).getHeaderField("Location"));
        // the new user's object is filled by 001's JS transformers (their adapter factory and the custom fields service, which Part001 joins to the start)
        DataService dataService = (DataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        dataService.registerAdapterFactory(new AdapterFactory());
        PlatformContext.getPlatform().registerService(ICustomFieldsService.class, dataService.getCustomFieldsService());
        System.setProperty("enableCreateAccountForm", "true");
        try {
            assertTrue(text("/cydevia/register/").contains("<form"));
            String page = new String(body(post("/cydevia/register/register", form)), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("no free"));
        } finally {
            System.clearProperty("enableCreateAccountForm");
        }
    }

    /** A work report job's spreadsheet is downloaded from the project's reports. */
    @Test
    public void downloadsAWorkReport() throws Exception {
        WorkReportConfiguration config = new WorkReportConfiguration("Week", new Properties());
        config.setContextId(project.getContextId());
        config.setPeriodStart(new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
        config.setPeriodEnd(new Date());
        config.setGroupings(new ArrayList<Object>());
        config.setWorkItemsQuery("project.id:web");
        IWorkReportManager manager = PlatformContext.getPlatform().lookupService(IWorkReportManager.class);
        // work reports are a licensed feature: the test begins behind the licence with a tracker policy that grants them
        WorkReportJobUnitFactory factory = (WorkReportJobUnitFactory) PlatformContext.getPlatform().lookupService(IJobService.class)
                .getJobUnitRepository().getJobUnitFactory(WorkReportJobUnitFactory.FACTORY_NAME);
        factory.setTrackerService(server.licensedFor("canUseWorkReport"));
        IJob job;
        try {
            job = server.asAdmin(() -> manager.startWorkReport("week.xls", true, config));
            job.join();
        } finally {
            factory.setTrackerService(server.trackerService);
        }
        HttpURLConnection connection = open("/cydevia/workreport?project=web&name=week.xls");
        assertTrue(job.getStatus().getMessage(), body(connection).length > 0);
        assertEquals("application/vnd.ms-excel;charset=UTF-8", connection.getContentType());
    }

    /** After a build (master.build) its report is rendered, and the build information repository lists the project's builds and serves the build's log. */
    @Test
    public void listsTheBuildsOfAProjectAfterABuild() throws Exception {
        IBuild build = server.builtProject();
        String report = text("/cydevia/build-report?buildURI=" + URLEncoder.encode(build.getUri().toString(), "UTF-8"));
        assertTrue(report, report.contains(build.getBuildStamp()));
        String path = build.getBIRLocation().getLocationPath();
        // the builds are a licensed feature: the test begins behind the licence with a tracker policy that grants them
        IPlatform platform = PlatformContext.getPlatform();
        platform.registerService(ITrackerService.class, server.licensedFor("canUseBuilds"));
        try {
            String listing = text("/cydevia/bir" + path.substring(0, path.lastIndexOf('/') + 1));
            assertTrue(listing, listing.contains(path.substring(path.lastIndexOf('/') + 1)));
            assertTrue(text("/cydevia/bir" + path + "/log.txt").contains("validate"));
        } finally {
            platform.registerService(ITrackerService.class, server.trackerService);
        }
        assertEquals(401, open("/cydevia/bir" + path + "/log.txt").getResponseCode());
    }

    /** Each of 001's server-side portlets renders its view through the portal stand-in, in the project's page. */
    @Test
    public void rendersEachPortlet() throws Exception {
        for (String name : new String[] { "index", "ldap", "scheduler", "buildArtifacts", "calculatedFields", "file", "typeFile",
                "workflowPreferences", "buildOverview", "announcements", "projectDashboard", "projectOverview", "iframe" }) {
            String page = text("/cydevia/portal/" + name + "?project=web");
            assertTrue(name + ": " + page, page.startsWith("<div>"));
        }
        assertTrue(text("/cydevia/portal/projectOverview?project=web").contains("web"));
        assertTrue(text("/cydevia/portal/projectGroupOverview?projectGroup=").startsWith("<div>"));
    }

    /** A field configuration saved in the type file portlet's editor starts the index refresh of its type's work items. */
    @Test
    public void savesATypeFileAndRefreshesItsWorkItems() throws Exception {
        String page = new String(body(post("/cydevia/portal/typeFile?project=web", "doEdit=1&enum-file=story-custom-fields.xml&editArea=%3Cfields%2F%3E")),
                StandardCharsets.UTF_8);
        assertTrue(page, page.contains("configurationUpdated"));
        ArrayList<String> queries = new ArrayList<String>();
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getJobs()) {
            if (job.getJobUnit() instanceof IIndexRefresherJobUnit) {
                queries.add(((IIndexRefresherJobUnit) job.getJobUnit()).getQuery());
            }
        }
        assertTrue(queries.toString(), queries.contains("type:story"));
    }

    /** The index administration portlet's action starts the checker job on the repository. */
    @Test
    public void startsTheCheckerFromTheIndexPortlet() throws Exception {
        String page = new String(body(post("/cydevia/portal/index", "doCheckIndex=1")), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("indexCheckWasStarted"));
        IJob checker = null;
        for (Object job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getRootJobs()) {
            if ("checker".equals(((IJob) job).getJobUnit().getCreator().getName())) {
                checker = (IJob) job;
            }
        }
        checker.join();
        assertTrue(checker.getStatus().getMessage(), checker.getStatus().getMessage().startsWith("core.job.checker.info.summary"));
    }
}
