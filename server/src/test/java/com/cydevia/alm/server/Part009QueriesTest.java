package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ApprovalsIndexFunction;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries on the fields the tracker's indexing functions compute, as the start registers them: run with the queries the
 * tracker and the web front send, on work items, plans, test runs and documents saved as the tracker saves them.
 */
public class Part009QueriesTest {

    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-queries-test");
        project = server.createProject("q");
        // Project "o" holds nothing; it is only in the span of plan R2 and in the query that finds
        // it.
        IProject other = server.createProject("o");
        server.writeEnumeration("q", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("q", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        // Only "parent" is marked as a parent role, so a "relates_to" link makes no parent.
        server.writeEnumeration("q", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" parent=\"true\"/>"
                + "<option id=\"relates_to\" name=\"relates to\"/>");
        server.writeEnumeration("q", "approval-status", "<option id=\"waiting\" name=\"Waiting\" default=\"true\"/>"
                + "<option id=\"approved\" name=\"Approved\"/>");
        ILinkRoleOpt parent = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        ILinkRoleOpt relates = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to");
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        server.asAdmin(() -> {
            server.inTx(() -> {
                // Saved in a transaction of their own; the links and approvals are set in a second
                // one, on items read back after this one.
                server.saveWorkItem(project, "Q-1", "Pump", "task");
                server.saveWorkItem(project, "Q-2", "Valve", "task");
                server.saveWorkItem(project, "Q-3", "Pipe", "task");
            });
            server.inTx(() -> {
                IWorkItem valve = server.trackerService.getWorkItem("q", "Q-2");
                // Q-2 has Q-1 as its parent, and Q-2's approval by admin is waiting.
                valve.addLinkedItem(server.trackerService.getWorkItem("q", "Q-1"), parent, null, false);
                valve.setApprovalStatus(projectService.getUser("admin"), approvalStatus("waiting"));
                valve.save();
                IWorkItem pipe = server.trackerService.getWorkItem("q", "Q-3");
                // Q-3 relates to Q-1, with no parent, and its approval by admin is approved.
                pipe.addLinkedItem(server.trackerService.getWorkItem("q", "Q-1"), relates, null, false);
                pipe.setApprovalStatus(projectService.getUser("admin"), approvalStatus("approved"));
                pipe.save();

                IPlan release = server.trackerService.getPlanningManager().createPlan("q", "R1");
                // Q-3 is the only item planned in R1.
                release.addRecord(pipe);
                release.save();
                IPlan shared = server.trackerService.getPlanningManager().createPlan("q", "R2");
                // R2 belongs to "q" and its span takes in "o".
                shared.getProjectSpan().add(other);
                shared.save();
            });
            return null;
        });
    }

    private static IApprovalStatusOpt approvalStatus(String id) {
        return server.trackerService.getTrackerProject(project).getApprovalStatusEnum().wrapOption(id);
    }

    /**
     * Ids in id order, joined by one space; no match gives an empty string.
     */
    private static String found(String query) {
        return server.asAdmin(() -> {
            List<String> ids = new ArrayList<>();
            for (Object wi : server.trackerService.queryWorkItems(query, "id")) {
                ids.add(((IWorkItem) wi).getId());
            }
            return String.join(" ", ids);
        });
    }

    /** Links are found by the linked item's id, with the link's role, and as the parents their role makes them. */
    @Test
    public void linkedWorkItemsAreFoundByIdRoleAndParent() {
        // Both items linking to Q-1 are found, whatever the role; Q-1 itself links to nothing.
        assertEquals("Q-2 Q-3", found("linkedWorkItems:Q-1"));
        // With a role given, only the "parent" link counts, so Q-3 drops out.
        assertEquals("Q-2", found("linkedWorkItems:parent=Q-1"));
        // The parent is named as project and id, quoted.
        assertEquals("Q-2", found("parentWorkItem:\"q/Q-1\""));
    }

    /** Approvals are found by status, by status and approver, and by their overall state. */
    @Test
    public void approvalsAreFoundByStatusAndApprover() {
        // Q-2 is the only item with a waiting approval.
        assertEquals("Q-2", found(ApprovalsIndexFunction.getApprovalStatusQuery("waiting")));
        assertEquals("Q-3", found(ApprovalsIndexFunction.getApprovalUserAndStatusQuery("admin", "approved")));
        // Only Q-3 has all of its approvals approved.
        assertEquals("Q-3", found("approvalState:approved"));
    }

    /** A work item knows the plans it is planned in; plans of other projects that span the project are found. */
    @Test
    public void plansAreFoundByTheirItemsAndProjects() {
        List<IPlan> plannedIn = server.asAdmin(() -> server.trackerService.getWorkItem("q", "Q-3").getPlannedIn());
        assertEquals(1, plannedIn.size());
        assertEquals("R1", plannedIn.get(0).getId());
        List<IPlan> spanning = server.asAdmin(() -> server.trackerService.getPlanningManager().searchPlans("projectSpan:(o)", null, -1));
        assertEquals(1, spanning.size());
        assertEquals("R2", spanning.get(0).getId());
    }

    /** Test runs are found by the test cases of their records, as defects are reused across runs. */
    @Test
    public void testRunsAreFoundByTheirTestCases() {
        ITestManagementService testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
        server.asAdmin(() -> {
            server.inTx(() -> {
                ITestRun run = testService.createTestRun("q", "TR-1", null);
                // The record's test case is Q-1, so a query for Q-1 finds the run and one for Q-2
                // finds none.
                run.addRecord().setTestCase(server.trackerService.getWorkItem("q", "Q-1"));
                run.save();
            });
            return null;
        });
        List<ITestRun> runs = server.asAdmin(() -> testService.searchTestRuns("records.testCase.id:\"q/Q-1\"", "id", 10));
        assertEquals(1, runs.size());
        assertEquals("TR-1", runs.get(0).getId());
        assertEquals(0, server.asAdmin(() -> testService.searchTestRuns("records.testCase.id:\"q/Q-2\"", "id", 10)).size());
    }

    /**
     * A document finds its work items, the documents that hold one of them as external and those derived from it; work
     * items are found by their outline number in their document; a folder finds the work items placed in it.
     */
    @Test
    public void documentsFindTheirWorkItemsAndDocumentsReferringToThem() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parent = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        // The lambda cannot assign locals, so the items made in the transaction are passed out
        // through this array.
        IWorkItem[] made = new IWorkItem[3];
        server.asAdmin(() -> {
            server.inTx(() -> {
                IModule valve = moduleManager.createModule(project, Location.getLocation("Specs"), "Valve", "Valve", new ArrayList<>(), parent, false);
                valve.save();
                // Created in this order, the second item gets outline number 2, which the query
                // below expects of it alone.
                made[0] = valve.createWorkItem("task");
                made[1] = valve.createWorkItem("task");
                // Saved again so that the document keeps the two items made in it.
                valve.save();
                IModule pump = moduleManager.createModule(project, Location.getLocation("Specs"), "Pump", "Pump", new ArrayList<>(), parent, false);
                pump.save();
                // Pump holds an item of Valve as external and is derived from Valve; both are read
                // back from Valve's side.
                pump.addExternalWorkItem(made[0]);
                pump.setDerivedFrom(valve);
                pump.save();
                // Placed by location under folder Notes of project "q", so the Notes folder query
                // finds it.
                made[2] = server.trackerService.getDocumentsManager().createWorkItem(project, Location.getLocation("default:/q/Notes/Pump"));
                made[2].save();
            });
            return null;
        });

        // Only the two items made in Valve are found; the item Pump holds as external is Valve's
        // own.
        assertEquals(made[0].getId() + " " + made[1].getId(),
                found(moduleManager.getModuleWorkItemsQuery(project, Location.getLocation("Specs/Valve"))));
        IModule valve = moduleManager.getModule(project, Location.getLocation("Specs/Valve"));
        // Read again by id, so the external link is read from what was saved.
        List<IPObject> external = server.asAdmin(() -> server.trackerService.getWorkItem("q", made[0].getId()).getExternalLinkingModules());
        assertEquals(1, external.size());
        assertEquals("Pump", ((IModule) external.get(0)).getModuleName());
        assertEquals(1, server.asAdmin(() -> valve.getDerivedModules()).size());
        assertEquals(made[1].getId(), found("outlineNumber:2"));
        assertEquals(made[2].getId(), found(server.trackerService.getDocumentsManager().getFolderWorkItemsQuery(Location.getLocation("default:/q/Notes"))));
    }
}
