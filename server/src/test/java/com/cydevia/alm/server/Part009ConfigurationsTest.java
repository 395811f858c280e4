package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IParametersLibrary;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.IVotingManager;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.ParametersLibraryImpl;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.planning.IActivity;
import com.cydevia.alm.tracker.internal.planning.Plan;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tracker's jobs that read the configurations the start registers (linking, voting, test parameters, project assignments). */
public class Part009ConfigurationsTest {

    private static TrackerServerFixture server;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-configurations-test");
        // Two projects of the same shape: "set" gets configuration files in the tests and "unset"
        // never does, so it shows the defaults.
        for (String id : new String[] { "set", "unset" }) {
            IProject project = server.createProject(id);
            server.writeEnumeration(id, "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
            server.writeEnumeration(id, "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
            server.writeEnumeration(id, "workitem-link-role", "<option id=\"relates_to\" name=\"relates to\" default=\"true\"/>");
            server.asAdmin(() -> {
                server.inTx(() -> {
                    server.saveWorkItem(project, id + "-1", "First", "task");
                    server.saveWorkItem(project, id + "-2", "Second", "task");
                });
                return null;
            });
        }
    }

    /** Linking settings of a project: auto-suspect on, and exports leave out external links; a project without the file keeps the defaults. */
    @Test
    public void linkingSettingsTurnOnAutoSuspectAndDropExternalLinksFromExports() throws Exception {
        server.writeRepoFile("/set/.cydevia/tracker/linking.xml",
                "<linking><auto-suspect>true</auto-suspect><external-linking>false</external-linking></linking>");
        IExportHelper.IFormatter formatter = new DefaultExportHelper().getFormatter(new IExportHelper.Options());
        for (String id : new String[] { "set", "unset" }) {
            server.asAdmin(() -> {
                server.inTx(() -> {
                    IWorkItem wi = server.trackerService.getWorkItem(id, id + "-1");
                    // Both work items get the same kind of external link, so the difference in the
                    // export comes from the linking file alone.
                    wi.addExternallyLinkedItem(URI.create("http://127.0.0.1/other/" + id),
                            server.trackerService.getTrackerProject(id).getWorkItemLinkRoleEnum().wrapOption("relates_to"));
                    wi.save();
                });
                return null;
            });
        }
        IWorkItem set = server.trackerService.getWorkItem("set", "set-1");
        IWorkItem unset = server.trackerService.getWorkItem("unset", "unset-1");
        assertTrue(set.isAutoSuspectOn());
        assertFalse(unset.isAutoSuspectOn());
        // external-linking false drops the external link from the "set" export; "unset" keeps its
        // one link.
        assertEquals(0, ((Collection<?>) server.asAdmin(() -> formatter.getValue(set, "linkedWorkItems"))).size());
        assertEquals(1, ((Collection<?>) server.asAdmin(() -> formatter.getValue(unset, "linkedWorkItems"))).size());
    }

    /** Voting settings: a project's own limit of votes a user has, and the global file disabling voting in the projects without one. */
    @Test
    public void votingSettingsLimitAndDisableVotes() {
        server.writeRepoFile("/set/.cydevia/tracker/voting.xml", "<voting><user-votes-limit>1</user-votes-limit></voting>");
        IVotingManager votingManager = server.trackerService.getVotingManager();
        server.asAdmin(() -> {
            ITrackerUser user = server.trackerService.getTrackerUser("admin");
            IWorkItem first = server.trackerService.getWorkItem("set", "set-1");
            IWorkItem second = server.trackerService.getWorkItem("set", "set-2");
            IWorkItem other = server.trackerService.getWorkItem("unset", "unset-1");
            assertTrue(votingManager.isVotingEnabled(other));
            server.inTx(() -> {
                user.vote(first);
                user.save();
            });
            assertEquals(1, votingManager.getVotesCount(first));
            // The single vote allowed in "set" is spent on the first item, so the second cannot be
            // voted.
            assertFalse(user.canVote(second));

            // The global file disables voting only in projects without a voting file of their own:
            // "unset" goes off and "set" stays on.
            server.writeRepoFile("/.cydevia/tracker/voting.xml", "<voting><disabled>true</disabled></voting>");
            assertFalse(votingManager.isVotingEnabled(other));
            assertTrue(votingManager.isVotingEnabled(second));
            return null;
        });
    }

    /** A project's voting file without a limit keeps the default limit of 10 votes. */
    @Test
    public void votingFileWithoutLimitKeepsTheDefaultLimit() {
        // This overwrites the "set" file written by the other voting test; with no limit element
        // the default of 10 applies, so a vote already spent there still leaves room.
        server.writeRepoFile("/set/.cydevia/tracker/voting.xml", "<voting><disabled>false</disabled></voting>");
        assertTrue(server.asAdmin(() -> server.trackerService.getTrackerUser("admin").canVote(server.trackerService.getWorkItem("set", "set-2"))));
    }

    /** A project's test parameters library: read from its file; a parameter added behind the licence check is written back to it. */
    @Test
    public void testParametersLibraryIsReadAndWrittenBack() throws Exception {
        server.writeRepoFile("/set/.cydevia/testing/configuration/test-parameters-library.xml",
                "<library><parameters><parameter><name>browser</name></parameter></parameters></library>");
        ITestManagementService testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
        // setTestManagementPolicy returns the policy it replaces; that one is put back in the
        // finally block so later tests see the fixture's policy.
        TestManagementPolicy policy = server.setTestManagementPolicy(new TestManagementPolicy(server.trackerService) {
            @Override
            public boolean canUseTestParametersInTestSteps() {
                return true;
            }
        });
        try {
            IParametersLibrary library = testService.testParametersLibrary().forProject("set");
            assertEquals("[browser]", library.asList().toString());
            server.asAdmin(() -> {
                // The suffix marks the parameter as added through administration; the list read
                // afterwards shows "os" without it.
                server.inTx(() -> library.add("os" + ParametersLibraryImpl.DONE_THRU_ADMINISTRATION_SUFFIX));
                return null;
            });
        } finally {
            server.setTestManagementPolicy(policy);
        }
        assertEquals("[browser, os]", testService.testParametersLibrary().forProject("set").asList().toString());
        // "unset" has no library file, so its list is empty.
        assertEquals("[]", testService.testParametersLibrary().forProject("unset").asList().toString());
    }

    /**
     * A user's percentual project assignments, behind the licence check: the live plan splits the user into one resource a project
     * named (60%) and one for the other projects (the rest, 40%).
     */
    @Test
    public void projectAssignmentsSplitTheUserInThePlan() {
        server.writeRepoFile("/.cydevia/users/admin/tracker/project-assignments.xml", "<assignments><project id=\"set\" percent=\"60\"/></assignments>");
        IPlanningManager planningManager = PlatformContext.getPlatform().lookupService(IPlanningManager.class);
        // Only the named project stands in the map; the remaining 40% is not stored.
        assertEquals("{set=60}", planningManager.getPercentualProjectAssignments("admin").toString());
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        server.asAdmin(() -> {
            server.inTx(() -> {
                for (String id : new String[] { "set-2", "unset-2" }) {
                    // The project id is the part before the first '-', e.g. "set-2" gives "set".
                    IWorkItem wi = server.trackerService.getWorkItem(id.substring(0, id.indexOf('-')), id);
                    wi.addAssignee(projectService.getUser("admin"));
                    wi.save();
                }
            });
            return null;
        });
        // Kept to restore the service and to look up the work items while the licensed one is
        // registered.
        ITrackerService tracker = server.trackerService;
        // The plan is built while a tracker service licensed for percentual assignment is
        // registered; the finally block restores the original.
        PlatformContext.getPlatform().registerService(ITrackerService.class, server.licensedFor("canUsePercentualAssignment"));
        try {
            Plan plan = server.asAdmin(() -> new Plan());
            assertEquals("60", server.asAdmin(() -> percentOf(plan, tracker.getWorkItem("set", "set-2"))));
            assertEquals("40", server.asAdmin(() -> percentOf(plan, tracker.getWorkItem("unset", "unset-2"))));
        } finally {
            PlatformContext.getPlatform().registerService(ITrackerService.class, tracker);
        }
    }

    private static String percentOf(Plan plan, IWorkItem wi) {
        List<?> activities = plan.getActivities(wi);
        // Each work item must have exactly one activity, so the first one's owner is the resource
        // it belongs to.
        assertEquals(1, activities.size());
        // The owner's name ends in the percentage in brackets; a name ending "(60%)" gives "60".
        return ((IActivity) activities.get(0)).getOwner().getName().replaceAll(".*\\((\\d+)%\\)$", "$1");
    }
}
