package com.cydevia.alm.server;

import com.cydevia.alm.administration.web.server.security.AdministrationPolicy;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.server.util.ChartExporterStartup;
import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.web.internal.server.ModuleConverter;
import com.cydevia.alm.ui.server.ServerStartup;
import com.cydevia.alm.ui.server.UIModule;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.internal.JobManager;
import com.cydevia.platform.jobs.internal.guice.JobStateListenerContribution;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.internal.CalculatedFieldsService;
import com.cydevia.platform.persistence.internal.guice.ListenerContribution;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.shutdown.internal.ShutdownService;
import com.cydevia.portal.internal.server.transformer.AdapterFactory;
import com.cydevia.server.ServerPlugin;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.internal.AbsentSynchronizer;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

/**
 * Joins the server side of part 001_com (the web front) to the host stand-in, as its plugin.xml and hivemodule.xml would:
 * starts its plug-in (ServerPlugin), installs its Guice module (UIModule) and registers the persistence and job state
 * listeners it contributes, starts ServerStartup (page layouters, rendering provider) and ChartExporterStartup (the chart
 * export server, a child process on 127.0.0.1). Runs after the tracker's parts, before Part005, whose OSLC module takes
 * the work item previews UIModule binds.
 */
final class Part001 {

    private static final Logger log = Logger.getLogger(Part001.class);

    /** The chart export server's folder (its program and script); a relative one is taken from the folder the server starts in. */
    static final String CHART_EXPORTER_HOME = "com.cydevia.highchartExportServer.home";

    private Part001() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // the folder of each user's UI customizations (read when UICustomizationDataProvider loads)
        if (System.getProperty("uiData") == null) {
            System.setProperty("uiData", new File(System.getProperty("alm.data", "data"), "uiData").getPath());
        }
        // the host's custom fields service, which the page layouters of test steps look up: the data service's
        Registration.service(log, platform, ICustomFieldsService.class, platform.lookupService(IDataService.class).getCustomFieldsService());
        // and its calculated fields service, which the web front's transformers ask which fields are calculated
        Registration.service(log, platform, ICalculatedFieldsService.class, new CalculatedFieldsService());
        try {
            // A failing plug-in start propagates out of Main.start and stops the whole boot.
            new ServerPlugin().start(bundleContext(ServerPlugin.ID));
        } catch (Exception e) {
            throw new IllegalStateException("The web front's plug-in did not start", e);
        }
        log.info("started plug-in " + ServerPlugin.ID + " (ServerPlugin: URL encoder, localization, duration format, fonts, document renderer"
                + " TrackerModuleRenderer, mismatched log-in page's data, index's text extractor)");

        // the services of the web front's own that its server side looks up (as its hivemodule.xml registers them)
        Registration.service(log, platform, IAdministrationPolicy.class, new AdministrationPolicy(platform.lookupService(ISecurityService.class)));
        // the web front's views of objects (the transformers that hand them to the client and the previews)
        ((DataService) platform.lookupService(IDataService.class)).registerAdapterFactory(new AdapterFactory());
        log.info("registered adapter factory AdapterFactory (the web front's object transformers)");

        // the wiki renderer the document renderer hands wiki blocks to: the host's wiki plug-in sets it
        PlainWikiRenderer wikiRenderer = new PlainWikiRenderer();
        // One renderer instance is shared by both static fields.
        WikiRenderingProvider.wikiRenderingAccessor = wikiRenderer;
        // and the one the conversion of an old-style module to a document renders the module's page with
        ModuleConverter.wikiRenderingAccessor = wikiRenderer;
        log.info("set wiki renderer PlainWikiRenderer (stand-in: wiki blocks as written) of documents and of the module converter");

        // Guice 4.2 generates classes for constructor injection, which Java 17 allows only where java.base opens java.lang to it
        if (Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            // HostServicesModule is installed alongside UIModule so that its bindings satisfy
            // UIModule's injections.
            Injector injector = GuicePlatform.installModules(new HostServicesModule(), new UIModule());
            log.info("registered Guice module UIModule");
            DataService dataService = (DataService) platform.lookupService(IDataService.class);
            // One listener per contribution in the Guice multibinding set, each registered as
            // created.
            for (ListenerContribution contribution : injector.getInstance(Key.get(new TypeLiteral<Set<ListenerContribution>>() {
            }))) {
                IPersistenceListener listener = contribution.createListener();
                dataService.registerPersistenceListener(listener);
                log.info("registered persistence listener " + listener.getClass().getSimpleName());
            }
            // Assumes the job service's manager is JobManager, or this throws ClassCastException.
            JobManager jobManager = (JobManager) platform.lookupService(IJobService.class).getJobManager();
            for (JobStateListenerContribution contribution : injector.getInstance(Key.get(new TypeLiteral<Set<JobStateListenerContribution>>() {
            }))) {
                IJobStateListener listener = contribution.createListener();
                jobManager.registerJobStateListener(listener);
                log.info("registered job state listener " + listener.getClass().getSimpleName());
            }
        } else {
            log.warn("Guice module UIModule not installed: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
        }

        // The constructor does the start-up; the instance is not kept.
        new ServerStartup();
        log.info("started ServerStartup: page layouters default, paragraph, section, titleTestSteps, titleDescTestSteps;"
                + " rendering provider RenderingProviderImpl");

        // the chart export server's process is stopped by a shutdown hook of the host's shutdown service
        Registration.service(log, platform, IShutdownService.class, new ShutdownService());
        String chartExporterHome = System.getProperty(CHART_EXPORTER_HOME);
        if (chartExporterHome != null) {
            // Made absolute here, against the folder the server starts in. If unset, nothing is
            // written.
            System.setProperty(CHART_EXPORTER_HOME, new File(chartExporterHome).getAbsolutePath());
        }
        new ChartExporterStartup();
        log.info("started ChartExporterStartup (chart export server on " + ChartExporterStartup.getHost() + ":" + ChartExporterStartup.getPort() + ")");
    }

    /** The plug-in's bundle as the host's OSGi framework hands it to the plug-in's start: its symbolic name only. */
    private static BundleContext bundleContext(String symbolicName) {
        // Only getSymbolicName answers; every other method returns null. A method with a primitive
        // return type would therefore throw NullPointerException from the proxy.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Part001.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (proxy, method, args) -> "getSymbolicName".equals(method.getName()) ? symbolicName : null);
        // Only the no-argument getBundle returns the bundle. getBundle with an id, and every other
        // method, return null.
        return (BundleContext) Proxy.newProxyInstance(Part001.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "getBundle".equals(method.getName()) && (args == null || args.length == 0) ? bundle : null);
    }

    /**
     * The host services that UIModule's classes inject and no earlier module binds (the work item previews, the DOORS
     * connector that every read-only transaction takes). The synchronizer (DOORS, ReqIF) is not installed here: its
     * services are the absent synchronizer's, which fail each call.
     */
    private static final class HostServicesModule extends AbstractModule {
        @Override
        protected void configure() {
            // Bound through a provider, so the security service is fetched when injected rather
            // than when this module is built.
            bind(ISecurityService.class).toProvider(new HiveMindProvider<>(ISecurityService.class));
            // One instance serves all six synchronizer interfaces.
            AbsentSynchronizer synchronizer = new AbsentSynchronizer();
            bind(IDoorsService.class).toInstance(synchronizer);
            bind(IMetadataService.class).toInstance(synchronizer);
            bind(IActionFactory.class).toInstance(synchronizer);
            bind(IReqIfExchangeService.class).toInstance(synchronizer);
            bind(IReqIfRepository.class).toInstance(synchronizer);
            bind(IConfigurationServiceFactory.class).toInstance(synchronizer);
        }
    }
}
