package com.cydevia.alm.tracker.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The enumerations of work item fields, read from the project's configuration files. */
public class WorkItemEnumerationsTest {

    private static TrackerTestPlatform platform;
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = TrackerTestPlatform.get();
        project = platform.createProject("enums");
        String fields = "/enums/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/";
        platform.writeRepoFile(fields + "status-enum.xml", "<enumeration>"
                + "<option id=\"open\" name=\"Open\" default=\"true\"/>"
                + "<option id=\"done\" name=\"Done\"/></enumeration>");
        platform.writeRepoFile(fields + "priority-enum.xml", "<enumeration>"
                + "<option id=\"low\" name=\"Low\" minValue=\"10\"/>"
                + "<option id=\"high\" name=\"High\" minValue=\"90\"/>"
                + "<option id=\"medium\" name=\"Medium\" minValue=\"50\" default=\"true\"/></enumeration>");
        platform.writeRepoFile(fields + "workitem-link-role-enum.xml", "<enumeration>"
                + "<option id=\"relates_to\" name=\"relates to\"/>"
                + "<option id=\"verifies\" name=\"verifies\" oppositeName=\"is verified by\">"
                + "<rule from=\"testcase\" to=\"requirement, \"/></option>"
                + "<option id=\"duplicates\" name=\"duplicates\"><rule sameType=\"true\"/></option></enumeration>");
        platform.writeRepoFile(fields + "task-workitem-link-role-enum.xml", "<enumeration>"
                + "<option id=\"parent\" name=\"has parent\"><rule from=\"task\" to=\"task\"/></option></enumeration>");
    }

    private static List<String> ids(List<?> options) {
        List<String> ids = new ArrayList<>();
        for (Object option : options) {
            ids.add(((IEnumOption) option).getId());
        }
        return ids;
    }

    private static List<String> names(List<?> options) {
        List<String> names = new ArrayList<>();
        for (Object option : options) {
            names.add(((IEnumOption) option).getName());
        }
        return names;
    }

    @Test
    public void statusOptionsAndDefaultComeFromTheProjectFile() {
        IEnumeration status = platform.dataService.getEnumerationForKey("WorkItem", "status", project.getContextId());

        assertEquals(List.of("open", "done"), ids(status.getAllOptions()));
        assertEquals("Open", status.wrapOption("open").getName());
        assertEquals("open", status.getDefaultOption(null).getId());
        assertTrue(status.wrapOption("closed").isPhantom());
    }

    @Test
    public void prioritiesAreOrderedByValueAndNumbersTakeTheClosestLowerOption() {
        IEnumeration priority = platform.dataService.getEnumerationForKey("WorkItem", "priority", project.getContextId());

        assertEquals(List.of("High", "Medium", "Low"), names(priority.getAllOptions()));
        IPriorityOpt seventy = (IPriorityOpt) priority.wrapOption("70.0");
        assertEquals("Medium", seventy.getName());
        assertEquals(70.0f, seventy.getFloat(), 0.001f);
        assertEquals("Low", priority.wrapOption("5").getName());
        assertEquals("High", priority.wrapOption("high").getName());
    }

    @Test
    public void numberOfAPriorityEnumerationWithoutOptionsKeepsItsEnumeration() {
        IProject bare = platform.createProject("bare-priorities");
        platform.writeRepoFile("/bare-priorities/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/priority-enum.xml", "<enumeration/>");
        IEnumeration priority = platform.dataService.getEnumerationForKey("WorkItem", "priority", bare.getContextId());

        IPriorityOpt seventy = (IPriorityOpt) priority.wrapOption("70.0");

        assertEquals("priority", seventy.getEnumId());
        assertEquals(seventy, priority.wrapOption("70"));
        assertEquals(seventy.hashCode(), priority.wrapOption("70").hashCode());
    }

    @Test
    public void linkRolesCarryTheirRulesAndOppositeNames() {
        IEnumeration roles = platform.dataService.getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", project.getContextId());

        assertEquals(List.of("relates_to", "verifies", "duplicates"), ids(roles.getAllOptions()));
        ILinkRoleOpt relates = (ILinkRoleOpt) roles.wrapOption("relates_to");
        ILinkRoleOpt verifies = (ILinkRoleOpt) roles.wrapOption("verifies");
        ILinkRoleOpt duplicates = (ILinkRoleOpt) roles.wrapOption("duplicates");
        assertTrue(relates.isAllowed("task", "defect"));
        assertNull(relates.isAllowedToTypes("task"));
        assertEquals("is verified by", verifies.getOppositeName());
        assertEquals("relates to", relates.getOppositeName());
        assertTrue(verifies.isAllowed("testcase", "requirement"));
        assertFalse(verifies.isAllowed("testcase", "task"));
        assertFalse(verifies.isAllowed("task", "requirement"));
        assertFalse(verifies.isAllowedFromAll());
        assertEquals(List.of("requirement"), new ArrayList<>(verifies.isAllowedToTypes("testcase")));
        assertTrue(verifies.isAllowedToTypes("task").isEmpty());
        assertTrue(duplicates.isAllowed("defect", "defect"));
        assertFalse(duplicates.isAllowed("defect", "task"));
        assertTrue(duplicates.isAllowedFromAll());
    }

    @Test
    public void rulesOfATypeSpecificLinkRoleFileAreDropped() {
        IEnumeration roles = platform.dataService.getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", project.getContextId());

        List<?> forTasks = roles.getAvailableOptions("task");

        assertEquals(List.of("parent"), ids(forTasks));
        ILinkRoleOpt parent = (ILinkRoleOpt) forTasks.get(0);
        assertNull(parent.getRules());
        assertTrue(parent.isAllowed("task", "defect"));
    }
}
