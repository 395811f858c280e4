package com.cydevia.alm.tracker.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Work items of a project, through the tracker service. */
public class WorkItemsTest {

    /**
     * Shared by every test of the class and created once, so each test uses its own id prefix (QY,
     * UP, LK) to keep clear of the others' items.
     */
    private static TrackerTestPlatform platform;
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = TrackerTestPlatform.get();
        project = platform.createProject("items");
        // The project id in this path must match the one given to createProject.
        String fields = "/items/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/";
        // Task is the default type and there are two types, as
        // trackerProjectReadsTheTypesOfTheProject expects.
        platform.writeRepoFile(fields + "type-enum.xml", "<enumeration><option id=\"task\" name=\"Task\" default=\"true\"/>"
                + "<option id=\"defect\" name=\"Defect\"/></enumeration>");
        platform.writeRepoFile(fields + "status-enum.xml", "<enumeration><option id=\"open\" name=\"Open\" default=\"true\"/>"
                + "<option id=\"done\" name=\"Done\"/></enumeration>");
        // The relates_to role is needed by the wrapOption call in linkWithABlankRevisionIsRefused.
        platform.writeRepoFile(fields + "workitem-link-role-enum.xml", "<enumeration><option id=\"relates_to\" name=\"relates to\"/></enumeration>");
    }

    @Test
    public void workItemIsCreatedInItsProjectWithAnIdAfterTheTrackerPrefixAndReadBack() {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                // Ids are handed out in creation order, so the pump becomes WI-1 and the hose
                // WI-2.
                for (String title : new String[] { "Check the pump", "Check the hose" }) {
                    IWorkItem wi = platform.trackerService.createWorkItem(project);
                    wi.setTitle(title);
                    wi.setEnumerationValue("type", "defect");
                    wi.setEnumerationValue("status", "open");
                    wi.save();
                }
            });
            return null;
        });

        // no other test of the project gives ids after the prefix "WI" of a new project
        assertEquals("Check the hose", platform.trackerService.getWorkItem("items", "WI-2").getTitle());
        IWorkItem back = platform.trackerService.getWorkItem("items", "WI-1");
        assertFalse(back.isUnresolvable());
        assertEquals("Check the pump", back.getTitle());
        // The type is compared by its name from type-enum.xml, and the status by its id.
        assertEquals("Defect", back.getType().getName());
        assertEquals("open", back.getStatus().getId());
        assertEquals("items", back.getProjectId());
        assertTrue(back.getCreated() != null);
    }

    @Test
    public void trackerProjectReadsTheTypesOfTheProject() {
        ITrackerProject trackerProject = platform.trackerService.getTrackerProject(project);

        assertEquals("task", trackerProject.getWorkItemTypeEnum().getDefaultOption(null).getId());
        assertEquals(2, trackerProject.getWorkItemTypeEnum().getAllOptions().size());
    }

    /**
     * Sets the id by hand instead of taking a generated one, and saves in its own transaction as
     * admin.
     */
    private static void save(String id, String title, String type, String status) {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService.createWorkItem(project);
                wi.setValue("id", id);
                wi.setTitle(title);
                wi.setEnumerationValue("type", type);
                wi.setEnumerationValue("status", status);
                wi.save();
            });
            return null;
        });
    }

    /**
     * Keeps the order of the query result, so the assertions also check the sort.
     */
    private static List<String> ids(IPObjectList items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((IWorkItem) item).getId());
        }
        return ids;
    }

    @Test
    public void queriesFindTheItemsOfTheProjectByTypeStatusAndText() {
        save("QY-1", "Valve leaks", "defect", "open");
        save("QY-2", "Paint the valve", "task", "done");
        save("QY-3", "Order pipes", "task", "open");

        // The id:QY-* clause keeps out items that other tests save into the same project.
        assertEquals(List.of("QY-1"), ids(platform.trackerService.queryWorkItems(project, "type:defect AND id:QY-*", "id")));
        assertEquals(List.of("QY-1", "QY-3"), ids(platform.trackerService.queryWorkItems(project, "status:open AND id:QY-*", "id")));
        // The sort ~id is descending, so QY-2 comes before QY-1. "Valve leaks" still matches
        // "valve", and QY-3 has no valve in its title.
        assertEquals(List.of("QY-2", "QY-1"), ids(platform.trackerService.queryWorkItems(project, "title:valve", "~id")));
        assertEquals(List.of("QY-3"), ids(platform.trackerService.getTrackerProject(project).queryWorkItems("title:pipes", null)));
    }

    @Test
    public void updatedWorkItemIsReadBackWithItsNewValuesAndItsHistory() {
        save("UP-1", "Pump noisy", "task", "open");

        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService.getWorkItem("items", "UP-1");
                wi.setTitle("Pump noisy at night");
                wi.setEnumerationValue("status", "done");
                wi.save();
            });
            return null;
        });

        IWorkItem back = platform.trackerService.getWorkItem("items", "UP-1");
        assertEquals("Pump noisy at night", back.getTitle());
        assertEquals("done", back.getStatus().getId());
        assertEquals("task", back.getType().getId());
        // The query index follows the update: a word only in the new title finds the item.
        assertEquals(1, ids(platform.trackerService.queryWorkItems(project, "title:night", null)).size());

        IPObjectList history = platform.trackerService.getDataService().getObjectHistory(back);
        // One entry for the creation and one for the update, oldest first.
        assertEquals(2, history.size());
        IWorkItem first = (IWorkItem) history.get(0);
        assertEquals("Pump noisy", first.getTitle());
        assertEquals("open", first.getStatus().getId());
        assertEquals(back.getLastRevision(), ((IWorkItem) history.get(1)).getRevision());
        // Reading the item at the first revision gives back the old title under the same id.
        IWorkItem old = (IWorkItem) platform.trackerService.getDataService().getVersionedInstance(back.getUri(), first.getRevision());
        assertEquals("Pump noisy", old.getTitle());
        assertEquals("UP-1", old.getId());
    }

    @Test
    public void linkWithABlankRevisionIsRefused() {
        save("LK-1", "Spare seal", "task", "open");
        save("LK-2", "Seal order", "task", "open");
        IWorkItem from = platform.trackerService.getWorkItem("items", "LK-1");
        ILinkRoleOpt relates = platform.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to");

        try {
            // A revision of a single space counts as empty.
            from.addLinkedItem(platform.trackerService.getWorkItem("items", "LK-2"), relates, " ", false);
            fail("a link with a blank revision was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("revision is empty string", e.getMessage());
        }
    }

    @Test
    public void titleInALanguageTheProjectDoesNotDefineIsRefused() {
        // Never saved; the setter refuses the language by itself.
        IWorkItem wi = platform.trackerService.createWorkItem(project);

        try {
            wi.setLocalizedTitle("la", "Antlia");
            fail("a title in an undefined language was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("Undefined language: la", e.getMessage());
        }
    }
}
