package com.cydevia.alm.server;

import com.cydevia.alm.administration.web.internal.server.portlets.BuildArtifactsConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.CalculatedFieldsConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.FileConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.IndexConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.LDAPConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.SchedulerConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.TypeFileConfigurationPortlet;
import com.cydevia.alm.administration.web.internal.server.portlets.WorkflowPreferencePagePortletAction;
import com.cydevia.alm.builder.web.internal.server.portlets.BuildOverviewPortlet;
import com.cydevia.alm.portal.web.announcements.internal.server.portlets.AnnouncementsPortlet;
import com.cydevia.alm.tracker.web.internal.server.portlets.ProjectDashboardPortlet;
import com.cydevia.alm.tracker.web.internal.server.portlets.ProjectGroupOverviewPortlet;
import com.cydevia.alm.tracker.web.internal.server.portlets.ProjectOverviewPortlet;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.portal.jetspeed.container.PortalServlet;
import com.cydevia.portal.server.portlet.IFramePortlet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.Portlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * Joins 001's server-side portlets to the portal stand-in, served one at a time at /cydevia/portal/&lt;name&gt;
 * (?project=&lt;id&gt; or ?projectGroup=&lt;id&gt; for the page's context). Each gets its Velocity view, webapp/portlets/&lt;name&gt;.vm
 * of 001's bundle, and the preferences the host's portlet descriptor would give it. The administration portlets ask the
 * administration policy that Part001 registers.
 */
final class Part001Portal {

    private static final Logger log = Logger.getLogger(Part001Portal.class);

    static final String PATH = "/cydevia/portal";

    private Part001Portal() {
    }

    static void start(Context web) {
        // The folder exists only after Part001Web.installBundle has copied the bundle below
        // alm.data/bundles. Each portlet's ViewPage is resolved inside it.
        PortalServlet portal = new PortalServlet(new File(BundleHelper.getPath(Part001Web.BUNDLE, "webapp/portlets")));
        add(portal, "index", new IndexConfigurationPortlet());
        add(portal, "ldap", new LDAPConfigurationPortlet(), "confFile", ".cydevia/ldap.xml");
        add(portal, "scheduler", new SchedulerConfigurationPortlet(), "confFile", ".cydevia/schedule.xml");
        add(portal, "buildArtifacts", new BuildArtifactsConfigurationPortlet(), "confFile", ".cydevia/builder/build.properties");
        add(portal, "calculatedFields", new CalculatedFieldsConfigurationPortlet(), "confFolder", ".cydevia/tracker/calculated-fields");
        add(portal, "file", new FileConfigurationPortlet(), "confFile", ".cydevia/tracker/linking.xml");
        add(portal, "typeFile", new TypeFileConfigurationPortlet(), "confFolder", ".cydevia/tracker/fields");
        add(portal, "workflowPreferences", new WorkflowPreferencePagePortletAction(), "confFolder", ".cydevia/tracker/workflow");
        add(portal, "buildOverview", new BuildOverviewPortlet());
        add(portal, "announcements", new AnnouncementsPortlet());
        add(portal, "projectDashboard", new ProjectDashboardPortlet());
        add(portal, "projectOverview", new ProjectOverviewPortlet());
        add(portal, "projectGroupOverview", new ProjectGroupOverviewPortlet());
        add(portal, "iframe", new IFramePortlet());
        // One servlet serves every portlet, and the name after PATH selects it. For example,
        // /cydevia/portal/ldap?project=x renders LDAPConfigurationPortlet with /ldap.vm.
        Tomcat.addServlet(web, "portal", portal);
        web.addServletMappingDecoded(PATH + "/*", "portal");
        log.info("registered servlet portal (the portal stand-in's PortalServlet) on " + PATH + "/*");
    }

    /** Registers the portlet with its view (ViewPage /&lt;name&gt;.vm, and for announcements its add and maximized pages) and preferences. */
    private static void add(PortalServlet portal, String name, Portlet portlet, String... preferences) {
        // Page paths are relative to the portlets folder given to PortalServlet. For example,
        // "ldap" gives "/ldap.vm".
        Map<String, String> init = new HashMap<String, String>();
        init.put("ViewPage", "/" + name + ".vm");
        // Only the announcements portlet has extra pages: AddPage "/announcements-add.vm", with
        // MaxPage reusing the view page.
        if (portlet instanceof AnnouncementsPortlet) {
            init.put("AddPage", "/" + name + "-add.vm");
            init.put("MaxPage", "/" + name + ".vm");
        }
        Map<String, String[]> prefs = new HashMap<String, String[]>();
        // Preferences come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name, and a repeated name keeps its last value.
        for (int i = 0; i < preferences.length; i += 2) {
            // Portlet preferences are multi-valued, so each value is wrapped in a one-element
            // array.
            prefs.put(preferences[i], new String[] { preferences[i + 1] });
        }
        portal.register(name, portlet, init, prefs);
        log.info("registered portlet " + name + " (" + portlet.getClass().getSimpleName() + ") on " + PATH + "/" + name);
    }
}
