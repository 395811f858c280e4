package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.subterra.base.location.Location;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Work items sorted as the tracker and the web front sort them, by the sorting functions the start registers. */
public class Part009SortingTest {

    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-sorting-test");
        project = server.createProject("s");
        server.writeEnumeration("s", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("s", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        // no minValue: the options' values follow their order (100, 50, 33)
        server.writeEnumeration("s", "priority", "<option id=\"high\" name=\"High\"/><option id=\"medium\" name=\"Medium\" default=\"true\"/>"
                + "<option id=\"low\" name=\"Low\"/>");
        server.writeEnumeration("s", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" parent=\"true\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> {
                // The items are saved as S-10, S-2, S-1, so neither creation order nor string
                // order gives the expected S-1, S-2, S-10; string order would be S-1, S-10, S-2.
                server.saveWorkItem(project, "S-10", "numbered", "task");
                server.saveWorkItem(project, "S-2", "numbered", "task");
                server.saveWorkItem(project, "S-1", "numbered", "task");
                // The items are created medium, low, high, so creation order differs from the
                // priority order the test expects.
                for (String priority : new String[] { "medium", "low", "high" }) {
                    IWorkItem wi = server.trackerService.createWorkItem(project);
                    wi.setTitle("prioritized " + priority);
                    wi.setEnumerationValue("type", "task");
                    wi.setPriority((IPriorityOpt) server.trackerService.getTrackerProject(project).getPriorityEnum().wrapOption(priority));
                    wi.save();
                }
                for (String id : new String[] { "Someday", "Late", "Early" }) {
                    IPlan plan = server.trackerService.getPlanningManager().createPlan("s", id);
                    // The plans are created Someday, Late, Early, the reverse of the expected
                    // order, so the "created" tie-break cannot produce it. Late's due month 3
                    // falls after Early's month 1, and Someday has no due date.
                    plan.setDueDate("Someday".equals(id) ? null : new DateOnly(LocalDate.of(2027, "Late".equals(id) ? 3 : 1, 15)));
                    plan.save();
                }
            });
            return null;
        });
    }

    /**
     * Only "id" reads the work item ids; any other field reads the titles, so the caller picks
     * what the expected list holds.
     */
    private static List<String> sorted(String query, String sort, String field) {
        return server.asAdmin(() -> {
            List<String> values = new ArrayList<>();
            for (Object wi : server.trackerService.queryWorkItems(query, sort)) {
                values.add(String.valueOf("id".equals(field) ? ((IWorkItem) wi).getId() : ((IWorkItem) wi).getTitle()));
            }
            return values;
        });
    }

    @Test
    public void workItemsSortByPriorityValueAndIdNumber() {
        // Under "~priority" the highest value comes first: high (100), medium (50), low (33).
        assertEquals(List.of("prioritized high", "prioritized medium", "prioritized low"), sorted("title:prioritized", "~priority", "title"));
        assertEquals(List.of("S-1", "S-2", "S-10"), sorted("title:numbered", "id", "id"));
    }

    /** Plans sort as the tracker lists them ("dueDate created"): a plan without a due date after those with one. */
    @Test
    public void plansSortByDueDate() {
        List<String> ids = new ArrayList<>();
        for (IPlan plan : server.asAdmin(() -> server.trackerService.getPlanningManager().searchPlans("project.id:s", "dueDate created", -1))) {
            ids.add(plan.getId());
        }
        assertEquals(List.of("Early", "Late", "Someday"), ids);
    }

    @Test
    public void workItemsOfADocumentSortByOutlineNumber() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parent = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        List<String> inOutline = new ArrayList<>();
        server.asAdmin(() -> {
            server.inTx(() -> {
                IModule spec = moduleManager.createModule(project, Location.getLocation("Specs"), "Spec", "Spec", new ArrayList<>(), parent, false);
                spec.save();
                // Ten items, so "item 10" would land before "item 2" if outline numbers were
                // compared as strings.
                for (int i = 1; i <= 10; i++) {
                    IWorkItem wi = spec.createWorkItem("task");
                    wi.setTitle("item " + i);
                }
                spec.save();
            });
            return null;
        });
        for (int i = 1; i <= 10; i++) {
            inOutline.add("item " + i);
        }

        // The query covers only the work items of the document at Specs/Spec.
        assertEquals(inOutline, sorted(moduleManager.getModuleWorkItemsQuery(project, Location.getLocation("Specs/Spec")), "outlineNumber", "title"));
    }
}
