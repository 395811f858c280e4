package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.alm.ui.client.debug.DebugService;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataService;
import com.cydevia.alm.ui.client.navigation.IJSErrorReportingService;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.platform.security.internal.SecurityService;

/** The web front's navigation services, called as the client calls them on their mounted paths. */
public class Part001NavigationTest {

    /**
     * Shared by all tests of the class, so the project "nav", its items, plan R1 and the wiki page
     * are set up once.
     */
    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-navigation-test");
        IProject project = rpc.server.createProject("nav");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                rpc.server.saveWorkItem(project, "NAV-1", "Login fails", "defect");
                rpc.server.saveWorkItem(project, "NAV-2", "Logout hangs", "defect");
                // Plan R1 is the one whose status planStatus switches.
                rpc.server.trackerService.getPlanningManager().createPlan("nav", "R1").save();
                // a document with a work item (and below a wiki page) that the search finds
                IModule document = rpc.server.trackerService.getModuleManager().createModule(project, Location.getLocation("Specs"), "Login design",
                        "Design", new ArrayList<>(), rpc.server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent"), false);
                document.save();
                IWorkItem screen = document.createWorkItem("defect");
                screen.setTitle("Login screen");
                screen.save();
                // The document is saved again after its work item is created, so the search finds
                // the item under nav/Specs/Design.
                document.save();
            });
            return null;
        });
        // Created through the client service outside asAdmin. The client's calls already run as
        // admin, as portalData checks.
        rpc.service(WikiDataService.class).createPageFromDefaultTemplate("nav", "_default", "FAQ", "Login questions");
    }

    /** The portal's data: the current user, the project tree, saved queries and shortcuts. */
    @Test
    public void portalData() {
        PortalDataService portal = rpc.service(PortalDataService.class);
        assertEquals("admin", portal.getCurrentUserId("nav"));
        InitData init = portal.getInitData();
        assertNotNull(init.user);
        // the licence stand-in grants no feature
        assertFalse(init.canUseTestManagement);

        ArrayList<String> projects = portal.getProjectTree().flat.children.stream().map(n -> n.id).collect(Collectors.toCollection(ArrayList::new));
        assertTrue(projects.toString(), projects.contains("nav"));

        // This is the only query saved in the class, so it is expected first in the loaded list.
        portal.saveQuery("WorkItem", JSSavedQuery.SCOPE_PROJECT, "nav", "Open defects", "type:defect AND status:open");
        ArrayList<JSSavedQuery> queries = portal.loadSavedQueries("nav");
        assertEquals("Open defects: type:defect AND status:open", queries.get(0).name + ": " + queries.get(0).query);

        // the user has no favorites to delete
        assertEquals("nav", portal.deleteUserFavoritesShortcuts(new ProjectScope("nav")).forProjectId);
    }

    /** A user's UI customization is kept in the UI data folder and comes back in the next init data. */
    @Test
    public void uiCustomizationKept() throws Exception {
        PortalDataService portal = rpc.service(PortalDataService.class);
        LinkedHashMap<String, IUICustomizationValue> data = new LinkedHashMap<>();
        data.put("richPage.sidebar.tab", new CustomizationValueString("widgets"));
        // Each key is stored as a file of its own under uiData/<user>/<key> in the alm.data
        // folder.
        portal.saveUICustomizationData(data);
        assertEquals("widgets", portal.getInitData().uiCustomizationData.get("richPage.sidebar.tab").get());
        assertTrue(new File(System.getProperty("alm.data"), "uiData/admin/richPage.sidebar.tab").isFile());

        // a user's data in the old one-file format keeps its keys when a value is set
        File legacy = new File(System.getProperty("alm.data"), "uiData/legacy");
        LinkedHashMap<String, IUICustomizationValue> old = new LinkedHashMap<>();
        old.put("old.key", new CustomizationValueString("kept"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(legacy))) {
            out.writeObject(old);
        }
        // Runs as user "legacy" and calls the provider directly in this JVM, because the client
        // always calls as admin.
        rpc.server.securityService.doAsUser(((SecurityService) rpc.server.securityService).createSubject("legacy"), (PrivilegedAction<Void>) () -> {
            UICustomizationDataProvider.setUserDataValue("new.key", new CustomizationValueString("set"));
            return null;
        });
        // "legacy" was a file before the call; now it is a folder holding both keys.
        assertTrue(new File(legacy, "old.key").isFile());
        assertTrue(new File(legacy, "new.key").isFile());
    }

    /** The full search: the project's work items, the document with its work item and the wiki page that it finds. */
    @Test
    public void search() {
        SearchData search = new SearchData();
        search.scope = new ProjectScope("nav");
        // "title:Login" matches "Login fails" and the document's "Login screen", not "Logout
        // hangs". The titles are sorted because the result order is not fixed.
        search.query = "title:Login";
        SearchData found = rpc.service(PortalDataService.class).doSearch(search);
        ArrayList<String> titles = found.workItems.stream().map(w -> (String) w.getValue("title")).sorted().collect(Collectors.toCollection(ArrayList::new));
        assertEquals("[Login fails, Login screen]", titles.toString());
        // Documents and their work items are keyed by project/folder/document name.
        assertEquals("[nav/Specs/Design]", found.moduleWorkItems.keySet().toString());
        assertEquals("Login design", found.modules.get("nav/Specs/Design").name);
        assertEquals("Login screen", found.moduleWorkItems.get("nav/Specs/Design").get(0).getValue("title"));
        assertEquals("FAQ: Login questions", found.wikiPages.get(0).id + ": " + found.wikiPages.get(0).name);
    }

    /** The error report the client shows: the user's text is escaped. */
    @Test
    public void errorReport() {
        String report = rpc.service(IJSErrorReportingService.class).getErrorReport("Boom", "at x", "12:00", "<i>It broke</i>",
                "http://127.0.0.1/", "Firefox", null, null, null);
        assertTrue(report, report.contains("&lt;i&gt;It broke&lt;/i&gt;"));
    }

    /** The client's stack trace de-obfuscated with the module's symbol map; a module name that is a path is refused. */
    @Test
    public void stackTraceDeobfuscated() throws Exception {
        File maps = new File(System.getProperty("alm.data"), "bundles/com.cydevia.alm.ui/war/WEB-INF/deploy/com.cydevia.UI/symbolMaps");
        maps.mkdirs();
        // A symbol map named <strong name>.symbolMap. Its one line maps the JavaScript name Qb to
        // UIEntry.onModuleLoad, in the column order given by the header.
        Files.write(new File(maps, GwtRpc.STRONG_NAME + ".symbolMap").toPath(), ("# { 0 }\n"
                + "# jsName, jsniIdent, className, memberName, sourceUri, sourceLine, fragmentNumber\n"
                + "Qb,com.cydevia.alm.ui.client.UIEntry::onModuleLoad(),com.cydevia.alm.ui.client.UIEntry,onModuleLoad,UIEntry.java,42,-1\n").getBytes(StandardCharsets.UTF_8));
        DebugService debug = rpc.service(DebugService.class);
        // The frame's method name Qb is the JavaScript name that is looked up. Its class "Unknown"
        // is replaced by the mapped class.
        ArrayList<StackTraceElement> trace = debug.deObfuscateStackTrace("com.cydevia.UI", GwtRpc.STRONG_NAME,
                new ArrayList<>(Arrays.asList(new StackTraceElement("Unknown", "Qb", null, -1))));
        assertEquals("com.cydevia.alm.ui.client.UIEntry.onModuleLoad", trace.get(0).getClassName() + "." + trace.get(0).getMethodName());
        try {
            // The module name is refused before any symbol map is read, so the empty trace never
            // matters.
            debug.deObfuscateStackTrace("../com.cydevia.UI", GwtRpc.STRONG_NAME, new ArrayList<>());
            fail();
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid module name: ../com.cydevia.UI"));
        }
    }

    /** A plan's status as the status button shows it, switched to done. */
    @Test
    public void planStatus() {
        StatusDataService status = rpc.service(StatusDataService.class);
        status.switchStatus(StatusData.Type.Plan, "R1", "nav", "done");
        assertEquals("done", status.getStatusData(StatusData.Type.Plan, "R1", "nav").getCurrentStatus().id);
    }
}
