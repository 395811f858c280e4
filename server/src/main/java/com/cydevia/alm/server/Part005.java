package com.cydevia.alm.server;

import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.oslc.internal.OslcModule;
import com.cydevia.alm.oslc.internal.configuration.BasicOslcConfigurationDataHandler;
import com.cydevia.alm.oslc.internal.configuration.OslcConfigurationDataHandler;
import com.cydevia.alm.oslc.internal.configuration.OslcMappingConfigurationDataHandler;
import com.cydevia.alm.oslc.internal.configuration.OslcSemanticConfigDataHandler;
import com.cydevia.alm.oslc.internal.oauth.OAuthCallbackServlet;
import com.cydevia.alm.oslc.provider.FixForwardedHostFilter;
import com.cydevia.alm.oslc.provider.FixHeaderFilter;
import com.cydevia.alm.oslc.provider.GuiceDeploymentConfiguration;
import com.cydevia.alm.oslc.servlet.Application;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.internal.PlatformService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.wink.server.internal.servlet.RestServlet;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

/**
 * Joins part 005 to the host stand-in: the OSLC configurations, the OSLC Guice module, and the OSLC
 * services (catalog, service providers, OAuth) served by Wink under /cydevia/oslc/services/.
 */
final class Part005 {

    private static final Logger log = Logger.getLogger(Part005.class);

    /** Where the OSLC code expects its services (OslcUris, the OAuth endpoints) and its OAuth callback. */
    static final String SERVICES_PATH = "/cydevia/oslc/services/*";
    static final String CALLBACK_PATH = "/cydevia/oslc/oauthcallback";

    private Part005() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        configService.registerDataHandler("com.cydevia.alm.oslc.configuration", "oslc/configuration.xml", new OslcConfigurationDataHandler());
        configService.registerDataHandler("com.cydevia.alm.oslc.configuration.serviceproviders", "oslc/serviceproviders.xml", new BasicOslcConfigurationDataHandler());
        configService.registerDataHandler("com.cydevia.alm.oslc.configuration.oslcsemantic", "oslc/oslc-semantics.xml", new OslcSemanticConfigDataHandler());
        configService.registerDataHandler("com.cydevia.alm.oslc.configuration.mapping", "oslc/mapping.xml", new OslcMappingConfigurationDataHandler(configService));
        log.info("registered data handlers of the OSLC configurations (.cydevia/oslc/configuration.xml, serviceproviders.xml, oslc-semantics.xml, mapping.xml)");

        // Guice needs java.lang opened to its module. Without that, the Guice module, IOslcService
        // and both servlets are skipped, while the data handlers above stay registered.
        if (!Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            log.warn("Guice module OslcModule not installed: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
            return;
        }
        // The host names its data folder com.cydevia.data; the OAuth consumer store lives there.
        if (System.getProperty("com.cydevia.data") == null) {
            System.setProperty("com.cydevia.data", System.getProperty("alm.data", "data"));
        }
        // This is registered before the injector is built, because HostServicesModule binds
        // IPlatformService through a HiveMindProvider of that type.
        platform.registerService(IPlatformService.class, new PlatformService());
        Injector injector = GuicePlatform.installModules(new HostServicesModule(), new OslcModule());
        log.info("registered Guice module OslcModule");
        platform.registerService(IOslcService.class, injector.getInstance(IOslcService.class));
        log.info("registered service IOslcService");

        Wrapper services = Tomcat.addServlet(web, "oslc", new RestServlet());
        // Wink reads the application class and the Guice deployment configuration from these init
        // parameters.
        services.addInitParameter(RestServlet.APPLICATION_INIT_PARAM, Application.class.getName());
        services.addInitParameter(RestServlet.DEPLOYMENT_CONF_PARAM, GuiceDeploymentConfiguration.class.getName());
        web.addServletMappingDecoded(SERVICES_PATH, "oslc");
        // Both filters apply only to the servlet named "oslc", not to the OAuth callback. They are
        // mapped in this order.
        addFilter(web, "oslcForwardedHost", new FixForwardedHostFilter());
        addFilter(web, "oslcHeader", new FixHeaderFilter());
        log.info("registered servlet oslc (OSLC catalog, service providers, OAuth) on " + SERVICES_PATH);

        // The callback comes from the injector, so its injected members are set.
        OAuthCallbackServlet callback = injector.getInstance(OAuthCallbackServlet.class);
        Tomcat.addServlet(web, "oslcOAuthCallback", callback);
        web.addServletMappingDecoded(CALLBACK_PATH, "oslcOAuthCallback");
        log.info("registered servlet oslcOAuthCallback on " + CALLBACK_PATH);
    }

    private static void addFilter(Context web, String name, Filter filter) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        web.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        // This must match the servlet name given to addServlet in start.
        map.addServletName("oslc");
        web.addFilterMap(map);
    }

    /** The host services that the OSLC classes inject and no earlier module binds (Part001 binds the security service and
     *  UIModule the work item previews). */
    private static final class HostServicesModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(IContextService.class).toProvider(new HiveMindProvider<>(IContextService.class));
            bind(IPlatformService.class).toProvider(new HiveMindProvider<>(IPlatformService.class));
        }
    }
}
