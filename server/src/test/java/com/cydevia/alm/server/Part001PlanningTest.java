package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSTimePointsData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** A project's plans and time points, called as the client calls them. */
public class Part001PlanningTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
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
            update = "update.plan".equals(job.getJobUnit().getCreator().getName()) ? job : update;
        }
        while (update.getStatus() == null) {
            Thread.sleep(100);
        }
        assertEquals(update.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, update.getStatus().getType());
    }

    /** Admin may modify the project's plans; easy planning enabled in the project; no plans to delete may be deleted. */
    @Test
    public void plans() {
        PlanningDataService planning = rpc.service(PlanningDataService.class);
        assertTrue(planning.canModifyPlans("plan"));
        List<String> messages = planning.enableEasyPlanning("plan");
        assertTrue(messages.toString(), messages != null);
        assertTrue(planning.canDeletePlans(null));
    }

    /** The plans macro's data of the project's plans (none yet). */
    @Test
    public void plansMacro() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("project", "plan");
        String data = rpc.service(PlanningMacroService.class).searchPlansMacroData(parameters);
        assertTrue(data, data.length() > 0);
    }

    /** The project's time point template; the project's two time points, both open (the objects by their URIs). */
    @Test
    public void timePoints() {
        TimePointsDataService timePoints = rpc.service(TimePointsDataService.class);
        assertEquals(null, timePoints.getTemplate(new ProjectScope("plan")).getName());
        IProject project = PlatformContext.getPlatform().lookupService(IProjectService.class).getProject("plan");
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                for (String id : new String[] { "m1", "m2" }) {
                    ITimePoint point = rpc.server.trackerService.getTimePointsManager().createTimePoint(project.getContextId(), id, new DateOnly(new Date()));
                    point.setValue("name", "Milestone " + id);
                    point.save();
                }
            });
            return null;
        });
        JSTimePointsData data = timePoints.getTimePointsByScope(new ProjectScope("plan"), false);
        List<String> names = new ArrayList<>();
        for (JSTimePoint point : data.openedTimePoints) {
            names.add(point.getUri().substring(point.getUri().lastIndexOf('}') + 1));
        }
        java.util.Collections.sort(names);
        assertEquals("[m1, m2]", names.toString());
    }
}
