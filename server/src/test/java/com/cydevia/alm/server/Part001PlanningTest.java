package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.tracker.web.js.internal.treetable.PlansQueryPanel;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroService;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** A project's plans and time points, called as the client calls them. */
public class Part001PlanningTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class. The options carry no default flag, unlike the import/export
        // test.
        rpc = GwtRpc.start("alm-001-planning-test");
        IProject project = rpc.server.createProject("plan");
        rpc.server.writeEnumeration("plan", "type", "<option id=\"task\" name=\"Task\"/>");
        rpc.server.writeEnumeration("plan", "status", "<option id=\"open\" name=\"Open\"/>");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                rpc.server.saveWorkItem(project, "PL-1", "Design", "task");
                rpc.server.saveWorkItem(project, "PL-2", "Build", "task");
            });
            return null;
        });
    }

    /** The live plan of the project's two work items updated (update.plan), as the live plan's page asks for it. */
    @Test
    public void livePlanUpdated() throws Exception {
        rpc.service(WorkItemDataService.class).updateLivePlan();
        IJob update = null;
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getRootJobs()) {
            // The last root job created by update.plan wins if there are several.
            update = "update.plan".equals(job.getJobUnit().getCreator().getName()) ? job : update;
        }
        // Polls every 100 ms until the job reports a status; only then is it finished.
        while (update.getStatus() == null) {
            Thread.sleep(100);
        }
        assertEquals(update.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, update.getStatus().getType());
        LivePlanFlashData plan = rpc.service(WorkItemDataService.class).getLivePlanFlashData(new ProjectScope("plan"), "type:task", false);
        assertTrue(plan.noDataMessage, plan.exists);
    }

    /** Two plans of the project that admin may delete, deleted. */
    @Test
    public void plansDeleted() {
        // Both plans are created in one transaction as admin. Their URIs leave the lambda as
        // strings for the client call.
        HashSet<String> uris = rpc.server.asAdmin(() -> {
            HashSet<String> created = new HashSet<>();
            rpc.server.inTx(() -> {
                for (String id : new String[] { "Sprint_1", "Sprint_2" }) {
                    IPlan plan = rpc.server.trackerService.getPlanningManager().createPlan("plan", id);
                    plan.save();
                    created.add(plan.getUri().toString());
                }
            });
            return created;
        });
        PlanningDataService planning = rpc.service(PlanningDataService.class);
        // Two plans resolve before the delete and none after it.
        assertEquals(2, stored(uris));
        assertTrue(planning.canDeletePlans(uris));
        planning.deletePlans(uris);
        assertEquals(0, stored(uris));
    }

    /** How many of the objects are stored. */
    private static int stored(Set<String> uris) {
        return rpc.server.asAdmin(() -> {
            int stored = 0;
            for (String uri : uris) {
                // An unresolvable object counts 0 and any other 1, so the result runs from 0 to
                // the number of URIs.
                stored += rpc.server.trackerService.getDataService().getInstance(SubterraURI.getSubterraURI(uri)).isUnresolvable() ? 0 : 1;
            }
            return stored;
        });
    }

    /**
     * Admin may modify the project's plans; easy planning enabled in the project: the tracker's plan templates copied into it, so
     * the plan templates' page offers enabling no more; enabled again, no file copied; no plans to delete may be deleted.
     */
    @Test
    public void plans() {
        PlanningDataService planning = rpc.service(PlanningDataService.class);
        UniversalService universal = rpc.service(UniversalService.class);
        assertTrue(planning.canModifyPlans("plan"));
        // The enable button shows only until easy planning is enabled.
        assertTrue(universal.initialize(new PlansQueryPanel.Request("plan", true)).showEnablePlansButton);
        List<String> messages = planning.enableEasyPlanning("plan");
        assertTrue(messages.toString(), messages.contains(Localization.getString("enableEasyPlanning.report.copyFiles.success1")));
        assertFalse(universal.initialize(new PlansQueryPanel.Request("plan", true)).showEnablePlansButton);
        // The second enabling finds the template files already copied and reports
        // copyFiles.error1.
        messages = planning.enableEasyPlanning("plan");
        assertTrue(messages.toString(), messages.contains(Localization.getString("enableEasyPlanning.report.copyFiles.error1")));
        assertTrue(planning.canDeletePlans(null));
    }

    /** A project with its own notifications: enabling easy planning merges the plans' events in, the project's own kept. */
    @Test
    public void notificationsMerged() throws Exception {
        rpc.server.createProject("merge");
        String path = "/merge/.cydevia/notifications/notifications.xml";
        // The project's own file knows only plan-created (with author). After the merge that
        // element is kept first, followed by the plans' events from plan-updated to plan-deleted.
        rpc.server.writeRepoFile(path, "<notification-config><plan-created><author/></plan-created></notification-config>");
        List<String> messages = rpc.service(PlanningDataService.class).enableEasyPlanning("merge");
        assertTrue(messages.toString(), messages.contains(Localization.getString("enableEasyPlanning.report.notifications.success")));
        ILocation file = Location.getLocationWithRepository("default", path);
        String merged = new String(rpc.server.repositoryService.getReadOnlyConnection(file).getContent(file).readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("\\s", "");
        assertTrue(merged, merged.contains("<plan-created><author/></plan-created><plan-updated/>") && merged.endsWith("<plan-deleted/></notification-config>"));
    }

    /** The plans macro's data of the project's plans (none yet), and with the button that creates one. */
    @Test
    public void plansMacro() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("project", "plan");
        String data = rpc.service(PlanningMacroService.class).searchPlansMacroData(parameters);
        // Only asserts that some data comes back, whatever plans exist when this test runs.
        assertTrue(data, data.length() > 0);
        // with the create button: its "new plan" label closed
        parameters.put("create-button", "true");
        // The create button is rendered only when both parameters are given.
        parameters.put("@projectId", "plan");
        data = rpc.service(PlanningMacroService.class).searchPlansMacroData(parameters);
        // (?s) lets ".*" span the newlines of the markup. The span holding createChildPlan must
        // contain text only.
        assertTrue(data, data.matches("(?s).*<span [^>]*createChildPlan[^>]*>[^<]*</span>.*"));
    }

    /** The project's time point template; the project's two time points, both open (the objects by their URIs, with id, name and description). */
    @Test
    public void timePoints() {
        TimePointsDataService timePoints = rpc.service(TimePointsDataService.class);
        // No time point template is set for the project, so its name is null.
        assertEquals(null, timePoints.getTemplate(new ProjectScope("plan")).getName());
        IProject project = PlatformContext.getPlatform().lookupService(IProjectService.class).getProject("plan");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                for (String id : new String[] { "m1", "m2" }) {
                    // Both time points fall on today, so both are expected among the opened ones.
                    ITimePoint point = rpc.server.trackerService.getTimePointsManager().createTimePoint(project.getContextId(), id, new DateOnly(new Date()));
                    point.setValue("name", "Milestone " + id);
                    point.setDescription(Text.plain("Due " + id));
                    point.save();
                }
            });
            return null;
        });
        JSTimePointsData data = timePoints.getTimePointsByScope(new ProjectScope("plan"), false);
        List<String> names = new ArrayList<>();
        for (JSTimePoint point : data.openedTimePoints) {
            // The URI's part after the last '}' is the time point's id, e.g. "...}m1" gives "m1".
            // The lines are sorted because the order is not fixed.
            names.add(point.getUri().substring(point.getUri().lastIndexOf('}') + 1) + " " + point.getId() + ", " + point.getName() + ", "
                    + point.getDescription());
        }
        java.util.Collections.sort(names);
        assertEquals("[m1 m1, Milestone m1, Due m1, m2 m2, Milestone m2, Due m2]", names.toString());
    }
}
