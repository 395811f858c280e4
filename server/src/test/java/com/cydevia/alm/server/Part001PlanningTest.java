package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSTimePointsData;

import java.util.ArrayList;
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
        rpc.server.createProject("plan");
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

    /** Two time points saved from the project's template, both open. */
    @Test
    public void timePoints() {
        TimePointsDataService timePoints = rpc.service(TimePointsDataService.class);
        for (String id : new String[] { "m1", "m2" }) {
            JSTimePoint template = timePoints.getTemplate(new ProjectScope("plan"));
            template.setId(id);
            template.setName("Milestone " + id);
            template.scope = new ProjectScope("plan");
            assertEquals("Milestone " + id, timePoints.saveInstance(template).getName());
        }
        JSTimePointsData data = timePoints.getTimePointsByScope(new ProjectScope("plan"), false);
        List<String> names = new ArrayList<>();
        for (JSTimePoint point : data.openedTimePoints) {
            names.add(point.getName());
        }
        assertEquals("[Milestone m1, Milestone m2]", names.toString());
    }
}
