package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Documents with work items in them, as the start joins the module manager and the document renderer. */
public class Part009DocumentsTest {

    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-documents-test");
        project = server.createProject("docs");
        server.writeEnumeration("docs", "type", "<option id=\"requirement\" name=\"Requirement\" default=\"true\"/>");
        server.writeEnumeration("docs", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("docs", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
    }

    /** Work items made in a document stand in its structure in the order made, also when the document is read again. */
    @Test
    public void documentKeepsItsWorkItemsInOrder() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        List<String> made = server.asAdmin(() -> {
            List<String> ids = new ArrayList<>();
            server.inTx(() -> {
                IModule module = moduleManager.createModule(project, Location.getLocation("Specs"),
                        "Valve", "Valve", new ArrayList<>(), parentRole, false);
                module.save();
                ids.add(module.createWorkItem("requirement").getId());
                ids.add(module.createWorkItem("requirement").getId());
                module.save();
            });
            return ids;
        });

        IModule module = moduleManager.getModule(project, Location.getLocation("Specs/Valve"));
        List<String> read = new ArrayList<>();
        for (IModule.IStructureNode node : module.getRootNode().getChildren()) {
            read.add(node.getWorkItem().getId());
        }
        assertEquals(2, made.size());
        assertEquals(made, read);
        // the page holds the work items the structure is read from
        assertTrue(module.getHomePageContent().getContent().contains("params=id=" + made.get(1)));
    }
}
