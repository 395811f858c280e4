package com.cydevia.alm.server;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot.ResourceSetType;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.portal.web.server.JSErrorReportingServiceImpl;
import com.cydevia.alm.server.reqif.ReqIfServiceImpl;
import com.cydevia.alm.server.services.approvals.ApprovalsServiceImpl;
import com.cydevia.alm.server.services.bubble.BubbleQueryServlet;
import com.cydevia.alm.server.services.prioritization.PrioritizationServiceImpl;
import com.cydevia.alm.ui.server.builds.BuilderServiceImpl;
import com.cydevia.alm.ui.server.debug.DebugServiceImpl;
import com.cydevia.alm.ui.server.diagrams.internal.DiagramServiceImpl;
import com.cydevia.alm.ui.server.importer.ExcelImportServiceImpl;
import com.cydevia.alm.ui.server.importer.WordImportServiceImpl;
import com.cydevia.alm.ui.server.jobs.JobsServiceImpl;
import com.cydevia.alm.ui.server.model.EnumerationDataServiceImpl;
import com.cydevia.alm.ui.server.model.PObjectDataServiceImpl;
import com.cydevia.alm.ui.server.model.PermsServiceImpl;
import com.cydevia.alm.ui.server.model.RepoAMServiceImpl;
import com.cydevia.alm.ui.server.model.UserDataServiceImpl;
import com.cydevia.alm.ui.server.navigation.internal.PortalDataServiceImpl;
import com.cydevia.alm.ui.server.plans.PlanningDataServiceImpl;
import com.cydevia.alm.ui.server.plans.PlanningMacroServiceImpl;
import com.cydevia.alm.ui.server.projects.ProjectsDataServiceImpl;
import com.cydevia.alm.ui.server.reports.ReportsDataServiceImpl;
import com.cydevia.alm.ui.server.roundtrip.RoundTripServiceImpl;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.status.StatusDataServiceImpl;
import com.cydevia.alm.ui.server.testing.TestingDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.BaselinesDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.ImportExportDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.LiveDocDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.LockingServiceImpl;
import com.cydevia.alm.ui.server.tracker.ModulesDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.TimePointsDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.TrMatrixDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.WorkItemDataServiceImpl;
import com.cydevia.alm.ui.server.tracker.WorkflowDataServiceImpl;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.announce.internal.AnnouncerService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.navigation.CustomSearchDataHandler;
import com.cydevia.portal.internal.server.shortcuts.ShortcutsConfigDataHandler;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler;
import com.cydevia.alm.tracker.web.internal.server.TableSettingsConfigDataHandler;
import com.cydevia.alm.server.api.config.TableConfigurationsHelper;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.alm.administration.web.server.AdministrationPageExtenderProvider;
import com.cydevia.alm.administration.web.server.IAdministrationPageExtenderProvider;
import com.cydevia.alm.portal.web.server.INavigationTopicProvider;
import com.cydevia.alm.portal.web.server.NavigationTopicProvider;
import com.cydevia.portal.internal.server.security.IShortcutsPolicy;
import com.cydevia.portal.internal.server.security.ShortcutsPolicy;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.portal.internal.server.ModifyWorkItemsFieldsJob;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsDataHandler;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.alm.tracker.ITrackerService;

/**
 * Joins the web front's GWT-RPC services (001_com) to the server: each implementation is mounted at
 * the path the client calls, the module base it sends (X-GWT-Module-Base) plus the service's relative
 * path, under the base of each module the client code names; and the job units they start.
 */
final class Part001Rpc {

    private static final Logger log = Logger.getLogger(Part001Rpc.class);

    /** The module bases of the client's two modules (their permutations are read from war/com.cydevia.UI and war/com.cydevia.WIKI). */
    static final String[] MODULE_BASES = { "/cydevia/gwt/com.cydevia.UI/", "/cydevia/gwt/com.cydevia.WIKI/" };

    /**
     * Each class must implement, itself or through a superclass, an interface annotated with
     * RemoteServiceRelativePath. Otherwise relativePath throws and start fails.
     */
    private static final List<Class<? extends RPCServlet>> SERVICES = Arrays.asList(JSErrorReportingServiceImpl.class,
            UniversalServlet.class, ReqIfServiceImpl.class, ApprovalsServiceImpl.class, BubbleQueryServlet.class,
            PrioritizationServiceImpl.class, BuilderServiceImpl.class, DebugServiceImpl.class, DiagramServiceImpl.class,
            ExcelImportServiceImpl.class, WordImportServiceImpl.class, JobsServiceImpl.class, EnumerationDataServiceImpl.class,
            PObjectDataServiceImpl.class, PermsServiceImpl.class, RepoAMServiceImpl.class, UserDataServiceImpl.class,
            PortalDataServiceImpl.class, PlanningDataServiceImpl.class, PlanningMacroServiceImpl.class, ProjectsDataServiceImpl.class,
            ReportsDataServiceImpl.class, RoundTripServiceImpl.class, StatusDataServiceImpl.class, TestingDataServiceImpl.class,
            BaselinesDataServiceImpl.class, ImportExportDataServiceImpl.class, LiveDocDataServiceImpl.class, LockingServiceImpl.class,
            ModulesDataServiceImpl.class, TimePointsDataServiceImpl.class, TrMatrixDataServiceImpl.class, WorkItemDataServiceImpl.class,
            WorkflowDataServiceImpl.class, WikiDataServiceImpl.class);

    /** The activity stream's service, mounted once its implementation serves it. */
    private static final String ACTIVITY_SERVICE = "com.cydevia.alm.ui.server.tracker.ActivityDataServiceImpl";

    private Part001Rpc() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        ISecurityService securityService = platform.lookupService(ISecurityService.class);
        // the web front's own services that its servlets look up
        Registration.service(log, platform, IShortcutsPolicy.class, new ShortcutsPolicy(securityService));
        Registration.service(log, platform, INavigationTopicProvider.class, new NavigationTopicProvider());
        Registration.service(log, platform, IAdministrationPageExtenderProvider.class, new AdministrationPageExtenderProvider());
        // the host's services that the web front looks up and no earlier part registers
        Registration.service(log, platform, IAnnouncerService.class, new AnnouncerService());
        // the web front's configurations (global and per project, under .cydevia/)
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        // Each file name is relative to a .cydevia folder, global or per project. For example,
        // "custom_search.xml" resolves to .cydevia/custom_search.xml.
        configService.registerDataHandler("com.cydevia.custom_search", "custom_search.xml", new CustomSearchDataHandler());
        log.info("registered data handler of the configuration com.cydevia.custom_search (.cydevia/custom_search.xml)");
        configService.registerDataHandler("reports.config", "reports/reports.xml", new DOMDataHandler());
        log.info("registered data handler of the configuration reports.config (.cydevia/reports/reports.xml)");
        configService.registerDataHandler(TableConfig.CONFIG_ID, "tracker/table-settings.xml", new TableSettingsConfigDataHandler());
        log.info("registered data handler of the configuration " + TableConfig.CONFIG_ID + " (.cydevia/tracker/table-settings.xml)");
        configService.registerDataHandler(TableConfigurationsHelper.CONFIG_ID, "tracker/table-configurations.xml", new TableConfigurationsDataHandler());
        log.info("registered data handler of the configuration " + TableConfigurationsHelper.CONFIG_ID + " (.cydevia/tracker/table-configurations.xml)");
        // Each of these ids gets its own handler instance and a file named after it. For example,
        // com.cydevia.user_shortcuts maps to .cydevia/user_shortcuts.xml.
        for (String shortcuts : new String[] { "shortcuts", "user_shortcuts", "favorites_shortcuts", "default_project_favorites_shortcuts",
                "default_group_favorites_shortcuts" }) {
            configService.registerDataHandler("com.cydevia." + shortcuts, shortcuts + ".xml", new ShortcutsConfigDataHandler());
            log.info("registered data handler of the configuration com.cydevia." + shortcuts + " (.cydevia/" + shortcuts + ".xml)");
        }
        configService.registerDataHandler("calculatedFields", "tracker/fields/calculated-fields.xml", new CalculatedFieldsDataHandler());
        log.info("registered data handler of the configuration calculatedFields (.cydevia/tracker/fields/[<type>-]calculated-fields.xml)");
        // the host wiki's service, which the wiki tree (spaces, wiki pages, their search) reads
        WikiTreeProvider.set(new PlainWikiService(platform.lookupService(ITrackerService.class), platform.lookupService(IRepositoryService.class)));
        log.info("set the wiki service accessor of WikiTreeProvider (PlainWikiService)");
        Registration.jobUnit(log, platform.lookupService(IJobService.class), new ModifyWorkItemsFieldsJob());
        // Arrays.asList is fixed-size, so the list is copied before the optional service is added.
        // The element type is widened to Class<?> to take the class loaded by name.
        List<Class<?>> services = new ArrayList<>(SERVICES);
        try {
            // A missing class, or one that is not an RPCServlet, is only logged and skipped; start
            // goes on without it.
            Class<?> activity = Class.forName(ACTIVITY_SERVICE);
            if (RPCServlet.class.isAssignableFrom(activity)) {
                services.add(activity);
            } else {
                log.info("not mounted: " + ACTIVITY_SERVICE + " (not a servlet)");
            }
        } catch (ClassNotFoundException e) {
            log.info("not mounted: " + ACTIVITY_SERVICE + " (absent)");
        }
        // the compiled client's serialization policies (<module base><strong name>.gwt.rpc), read by the services as the web context's resources
        File war = new File(System.getProperty("alm.data", "data"), "bundles/" + Part001Web.BUNDLE + "/war");
        // The context's resources root exists only while the context starts, so the set is added
        // on the configure-start event instead of now.
        web.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                try {
                    // POST sets are searched after the context's main resources. For example,
                    // /cydevia/gwt/com.cydevia.UI/X.gwt.rpc resolves to
                    // war/com.cydevia.UI/X.gwt.rpc.
                    web.getResources().createWebResourceSet(ResourceSetType.POST, "/cydevia/gwt", war.toURI().toURL(), "/");
                } catch (MalformedURLException e) {
                    // The listener cannot throw a checked exception, so the exception is wrapped
                    // in an unchecked one.
                    throw new IllegalStateException(e);
                }
            }
        });
        log.info("mounted " + war + " on /cydevia/gwt as the web context's resources (the client's serialization policies)");
        for (Class<?> service : services) {
            String path = relativePath(service);
            // created on its first call, as the host's web container does
            Tomcat.addServlet(web, service.getSimpleName(), service.getName());
            for (String base : MODULE_BASES) {
                web.addServletMappingDecoded(base + path, service.getSimpleName());
            }
            log.info("registered servlet " + service.getSimpleName() + " on " + MODULE_BASES[0] + path + " and " + MODULE_BASES[1] + path);
        }
    }

    /** The relative path of the remote service interface that the implementation serves. */
    private static String relativePath(Class<?> service) {
        // Superclasses are walked because the annotated interface may be declared on a base class.
        // Only interfaces a class declares directly are checked, and the first annotated one wins.
        for (Class<?> type = service; type != null; type = type.getSuperclass()) {
            for (Class<?> served : type.getInterfaces()) {
                RemoteServiceRelativePath path = served.getAnnotation(RemoteServiceRelativePath.class);
                if (path != null) {
                    return path.value();
                }
            }
        }
        throw new IllegalArgumentException(service + " serves no remote service interface with a relative path");
    }
}
