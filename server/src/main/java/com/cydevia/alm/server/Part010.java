package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.WiLinkRoleEnumeration;
import com.cydevia.alm.ws.WsActivator;
import com.cydevia.alm.ws.WsServlet;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot.ResourceSetType;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * Joins part 010 to the host stand-in: starts its activator (the Axis server factory and the providers that
 * run a service as the session's user) and serves its web services through WsServlet under /cydevia/ws/services/.
 */
final class Part010 {

    private static final Logger log = Logger.getLogger(Part010.class);

    /** Where 009's external work item links and 002's build jobs address the web services. */
    static final String SERVICES_PATH = "/cydevia/ws/services/*";

    /** The enumeration id of work item link roles that the web services ask for. */
    static final String LINK_ROLES_ENUM_ID = "wi-link-role";

    /** The services' deployment, shipped with 010; the Axis servlet reads it as /WEB-INF/server-config.wsdd. */
    static final String WSDD = "server-config.wsdd";

    private Part010() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // The cast throws ClassCastException unless the data service is the DataService class,
        // which registers key types, annotations and enum factories.
        DataService dataService = (DataService) platform.lookupService(IDataService.class);
        // the fields of the host's prototype definitions that the web services exchange and no other part registers:
        // a work item's project (a new one's context), the names of projects and users
        TypeFactory types = TypeFactory.getInstance();
        dataService.registerKeyType("WorkItem", "project", types.getReferenceType("Project"));
        dataService.registerAnnotation("WorkItem", "com.cydevia.platform.persistence.context.ref", "project");
        // Project and User both get id and name. Only User gets email, registered below.
        for (String key : new String[] { "id", "name" }) {
            dataService.registerKeyType("Project", key, types.getPrimitiveType(String.class));
            dataService.registerKeyType("User", key, types.getPrimitiveType(String.class));
        }
        dataService.registerKeyType("User", "email", types.getPrimitiveType(String.class));
        log.info("registered fields project of WorkItem, id and name of Project, id, name and email of User");
        // the web services ask for the link roles by the host's enumeration id, whose options are those of 009's link role file
        IRepositoryConfigService configService = platform.lookupService(IRepositoryConfigService.class);
        // The factory is called with an enumeration id and a context id, and each call builds a
        // new enumeration from the link role file as configured for that context.
        dataService.registerEnumFactory(LINK_ROLES_ENUM_ID,
                (enumId, contextId) -> new WiLinkRoleEnumeration(configService, Part009.FIELDS_CONFIG_PATH, "workitem-link-role", contextId));
        log.info("registered enumeration factory of " + LINK_ROLES_ENUM_ID + " (the options of .cydevia/" + Part009.FIELDS_CONFIG_PATH
                + "/workitem-link-role-enum.xml)");
        try {
            // The activator gets no bundle context. Any failure stops this start with
            // IllegalStateException rather than leaving the services half set up.
            new WsActivator().start(null);
        } catch (Exception e) {
            throw new IllegalStateException("The web services' activator did not start", e);
        }
        log.info("started activator WsActivator (Axis server factory WsFactory, providers TransactionAsUserWrapper and AsUserWrapper)");

        // the web application's /WEB-INF is where the Axis servlet looks for its deployment
        String wsdd = WsServlet.class.getClassLoader().getResource(WSDD).toString();
        // The context's resources exist only once Tomcat starts configuring it, so the set is
        // added at CONFIGURE_START_EVENT and not here.
        web.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                try {
                    // Cutting the file name off gives the folder that holds it:
                    // "jar:file:/a/ws.jar!/server-config.wsdd" becomes "jar:file:/a/ws.jar!/".
                    // Mounted at /WEB-INF, that folder serves the file as
                    // /WEB-INF/server-config.wsdd. As a POST set it is searched after the
                    // application's own resources.
                    web.getResources().createWebResourceSet(ResourceSetType.POST, "/WEB-INF", new URL(wsdd.substring(0, wsdd.length() - WSDD.length())), "/");
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The mapping below finds the servlet by the name "ws", so both lines must keep the same
        // name.
        Tomcat.addServlet(web, "ws", new WsServlet());
        web.addServletMappingDecoded(SERVICES_PATH, "ws");
        log.info("registered servlet ws (web services of " + WSDD + ") on " + SERVICES_PATH);
    }
}
