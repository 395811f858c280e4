package com.cydevia.alm.server;

import com.cydevia.alm.builder.web.server.BuildReportValve;
import com.cydevia.alm.builder.web.server.JobReportValve;
import com.cydevia.alm.builder.web.server.servlets.BIRServlet;
import com.cydevia.alm.builder.web.server.servlets.SDKServlet;
import com.cydevia.alm.portal.web.announcements.internal.server.core.impl.AnnouncementsProvider;
import com.cydevia.alm.portal.web.announcements.internal.server.servlet.AnnouncementsServlet;
import com.cydevia.alm.portal.web.announcements.server.security.AnnouncementsPolicy;
import com.cydevia.alm.portal.web.announcements.server.security.IAnnouncementsPolicy;
import com.cydevia.alm.portal.web.internal.server.tour.TourServlet;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.server.util.VelocityInstanceFilter;
import com.cydevia.alm.tracker.web.internal.server.AttachmentsServlet;
import com.cydevia.alm.tracker.web.internal.server.ExportServlet;
import com.cydevia.alm.tracker.web.internal.server.IconsServlet;
import com.cydevia.alm.tracker.web.internal.server.ModuleHomeServlet;
import com.cydevia.alm.tracker.web.internal.server.PrintServlet;
import com.cydevia.alm.tracker.web.internal.server.ProjectTemplateDownloadServlet;
import com.cydevia.alm.tracker.web.internal.server.RedirectServlet;
import com.cydevia.alm.tracker.web.internal.server.RichPageHomeServlet;
import com.cydevia.alm.tracker.web.internal.server.WorkReportServlet;
import com.cydevia.alm.ui.server.ExternalFilesServlet;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.alm.ui.server.forms.extensions.impl.PerformanceTestingServlet;
import com.cydevia.cluster.info.ClusterServiceInfo;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.server.register.RegisterServlet;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.jetspeed.container.PipelineServlet;
import com.cydevia.portal.login.LoginServlet;
import com.cydevia.portal.tomcat.CydeviaResourcesRoot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Joins part 001's servlets and its Velocity filter to the web side, at the paths the client code asks for; installs
 * the files of 001's bundle (com.cydevia.alm.ui, shipped on the class path) where the host's bundle helper finds them.
 * The build information repository and the SDK folder are listed by web applications of their own
 * (/cydevia/bir, /cydevia/sdk), as their listing servlets mount their folder at the application's root; the
 * registration (/cydevia/register) is one too, as its servlet forwards to that application's root page.
 */
final class Part001Web {

    private static final Logger log = Logger.getLogger(Part001Web.class);

    static final String BUNDLE = "com.cydevia.alm.ui";

    private Part001Web() {
    }

    /**
     * This must run before Part001Portal and Part001Rpc, whose folders come from the bundle
     * installed here.
     */
    static void start(Context web) {
        // the host's work folder, where the attachments servlet caches attachments' contents (read when the servlet loads)
        if (System.getProperty("workDir") == null) {
            System.setProperty("workDir", new File(System.getProperty("alm.data", "data"), "work").getPath());
        }
        // the server's address that the web front's links begin with (activities, notifications): the host's base.url, alm.baseURL
        // without its closing slash
        if (System.getProperty("base.url") == null) {
            // Like workDir, an explicit base.url system property is left as it is.
            System.setProperty("base.url", new ClusterServiceInfo("local").getMultiInstanceProperty("base.url"));
        }
        // Copying runs on every start and overwrites files of the same name. Files from earlier
        // runs that the bundle no longer has stay.
        installBundle(BUNDLE);
        // the pages that the servlets render with Velocity's singleton log through log4j, as the host's Velocity does
        Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        Velocity.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
        IPlatform platform = PlatformContext.getPlatform();
        Registration.service(log, platform, IAnnouncementsPolicy.class, new AnnouncementsPolicy(platform.lookupService(ISecurityService.class)));
        ((RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class)).registerDataHandler(AnnouncementsProvider.FEED_CONF,
                "portal/announcements.xml", new DOMDataHandler());
        log.info("registered data handler of the announcements (.cydevia/portal/announcements.xml, an RSS feed)");
        // The filter covers every mapping of this context under /cydevia/. Requests the host
        // routes to the separate applications created below are not filtered.
        addFilter(web, "velocityInstance", new VelocityInstanceFilter(), "/cydevia/*");

        add(web, "attachments", new AttachmentsServlet(), "/cydevia/wi-attachment/*", "/cydevia/module-attachment/*",
                "/cydevia/page-attachment/*", "/cydevia/testrun-attachment/*");
        add(web, "export", new ExportServlet(), "/cydevia/export", "/cydevia/export/*");
        add(web, "print", new PrintServlet(), "/cydevia/print/*");
        add(web, "moduleHome", new ModuleHomeServlet(), "/cydevia/modulehome/*");
        add(web, "richPageHome", new RichPageHomeServlet(), "/cydevia/richpagehome/*");
        add(web, "workReport", new WorkReportServlet(), "/cydevia/workreport");
        add(web, "templateDownload", new ProjectTemplateDownloadServlet(), "/cydevia/template-download", "/cydevia/template-download/*");
        add(web, "performanceTesting", new PerformanceTestingServlet(), "/cydevia/perf-testing");
        add(web, "icons", new IconsServlet(), "/cydevia/icons/*");
        add(web, "externalFiles", new ExternalFilesServlet(), "/cydevia/external/*");
        add(web, "gwt", new GWTServlet(), "/cydevia/gwt/*");
        add(web, "widgetResources", new WidgetResourcesServlet(), "/cydevia/widget-resource/*");
        add(web, "redirect", new RedirectServlet(), "/cydevia/redirect/*");
        add(web, "announcements", new AnnouncementsServlet(), "/cydevia/announcements", "/cydevia/announcements/*");
        add(web, "tour", new TourServlet(), "/cydevia/tour", "/cydevia/tour/*");
        add(web, "fileUpload", new FileUploadServlet(), "/cydevia/fileupload", "/cydevia/fileupload/*");
        // the portal's page: the workbench to a logged-in user, else the log-in page (the projects' log-in: password, then licence)
        add(web, "startPage", new StartPage(), "/cydevia/", "/cydevia");
        // The log-in servlet has no URL mapping and is reachable only by its name. IProjectService
        // is looked up on each log-in, not once at start.
        Tomcat.addServlet(web, StartPage.LOGIN, new LoginServlet((user, password, source) -> platform.lookupService(IProjectService.class).login(user, password, source)));
        log.info("registered servlet " + StartPage.LOGIN + " (LoginServlet), the log-in page of /cydevia/");
        PipelineServlet buildReport = new PipelineServlet();
        try {
            // Each valve is keyed by the query parameter that selects it, buildURI or jobId.
            buildReport.register("buildURI", new BuildReportValve());
            buildReport.register("jobId", new JobReportValve());
        } catch (PipelineException e) {
            // A failed valve registration aborts start rather than serving a report page with a
            // missing valve.
            throw new IllegalStateException(e);
        }
        add(web, "buildReport", buildReport, "/cydevia/build-report");
        log.info("registered valves BuildReportValve (a build's report, ?buildURI=) and JobReportValve (a job's log, ?jobId=) on /cydevia/build-report");

        File data = new File(System.getProperty("alm.data", "data"));
        // An explicit SDKDir is kept. The folder is created either way before SDKServlet lists it.
        if (System.getProperty("SDKDir") == null) {
            System.setProperty("SDKDir", new File(data, "sdk").getPath());
        }
        new File(System.getProperty("SDKDir")).mkdirs();
        // The cast requires the web context to be attached to a Host already, since the separate
        // applications are added as its siblings.
        Host host = (Host) web.getParent();
        // "/" makes each listing servlet the default servlet of its own application, so it serves
        // every path there.
        add(application(host, "/cydevia/bir", "bir", data), "bir", new BIRServlet(), "/");
        add(application(host, "/cydevia/sdk", "sdk", data), "sdk", new SDKServlet(), "/");
        // the registration page at the application's root; the servlet takes its form and forwards back to it
        Context register = application(host, "/cydevia/register", "register", data);
        // The empty pattern matches only the application's root, so the page renders there. Every
        // other path falls to the register servlet's "/" mapping.
        add(register, "registerPage", new RegisterPage(), "");
        add(register, "register", new RegisterServlet(), "/");
    }

    private static void add(Context web, String name, Servlet servlet, String... paths) {
        Tomcat.addServlet(web, name, servlet);
        StringBuilder served = new StringBuilder();
        for (String path : paths) {
            web.addServletMappingDecoded(path, name);
            // The log lists full paths, with the context path prefixed. For example, a root
            // context with "/cydevia/export" logs "/cydevia/export".
            served.append(served.length() == 0 ? "" : ", ").append(web.getPath()).append(path);
        }
        log.info("registered servlet " + name + " (" + servlet.getClass().getSimpleName() + ") on " + served);
    }

    private static void addFilter(Context web, String name, javax.servlet.Filter filter, String path) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        // The filter is given as an instance, so this object serves the requests.
        def.setFilter(filter);
        web.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPatternDecoded(path);
        web.addFilterMap(map);
        log.info("registered filter " + name + " (" + filter.getClass().getSimpleName() + ") on " + path);
    }

    /** A web application of its own at the path, on the portal's resources root. */
    private static Context application(Host host, String path, String name, File data) {
        // The context's name and path are the same. Its doc base alm.data/tomcat/<name> is created
        // if absent.
        StandardContext context = new StandardContext();
        context.setName(path);
        context.setPath(path);
        File docBase = new File(new File(data, "tomcat"), name);
        docBase.mkdirs();
        context.setDocBase(docBase.getPath());
        // No web.xml is parsed for these applications. This listener marks the context as
        // configured so it can start.
        context.addLifecycleListener(new Tomcat.FixContextListener());
        context.setResources(new CydeviaResourcesRoot());
        host.addChild(context);
        return context;
    }

    /**
     * Copies the bundle's files, which ship on the class path under the bundle's id, into the folder where the host's
     * bundle helper looks for them (as the host unpacks an installed plug-in).
     */
    static void installBundle(String bundleId) {
        Path target = Paths.get(System.getProperty("alm.data", "data"), "bundles", bundleId);
        // The bundle is found as a class-path resource named by its id. Only the first match on
        // the class path is copied.
        URL url = Part001Web.class.getClassLoader().getResource(bundleId);
        // When the bundle is absent nothing is copied. Readers of the folder see only what earlier
        // runs left there.
        if (url == null) {
            log.warn("bundle " + bundleId + " is not on the class path");
            return;
        }
        try {
            if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        JarEntry entry = entries.nextElement();
                        // Only files below "<id>/" are copied, without that prefix. For example,
                        // com.cydevia.alm.ui/webapp/portlets/ldap.vm becomes
                        // <target>/webapp/portlets/ldap.vm.
                        if (entry.getName().startsWith(bundleId + "/") && !entry.isDirectory()) {
                            Path file = target.resolve(entry.getName().substring(bundleId.length() + 1));
                            Files.createDirectories(file.getParent());
                            try (InputStream in = jar.getInputStream(entry)) {
                                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            } else {
                // Any other protocol is read as a folder on the file system, such as an unpacked
                // build output.
                Path source = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        Path copy = target.resolve(source.relativize(file).toString());
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            // A failed copy stops the start, since later parts read these files.
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        log.info("installed bundle " + bundleId + " in " + target);
    }
}
