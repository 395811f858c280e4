package com.cydevia.alm.tracker.internal.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.model.DocumentsTestPlatform;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.WrapperException;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Workflow actions on work items, as the start joins the workflow (Part009Documents): the project's workflow
 * configuration (.cydevia/tracker/workflow/workflow.xml), its conditions found by name, the action run by id.
 */
public class WorkflowActionsTest {

    /** open -start-> progress (only with a title), progress -finish-> done; initially reopen, which clears the description. */
    private static final String WORKFLOW = "<workflow initial-status=\"open\" initial-action=\"reopen\"><transitions>"
            + "<transition from=\"open\" to=\"progress\" action=\"start\"/>"
            + "<transition from=\"progress\" to=\"done\" action=\"finish\"/></transitions><actions>"
            + "<action id=\"start\" name=\"Start\"><conditions><condition name=\"FieldNonEmptyCondition\">"
            + "<param name=\"field.name\" value=\"title\"/></condition></conditions></action>"
            + "<action id=\"finish\" name=\"Finish\"/><action id=\"reopen\" name=\"Reopen\"><functions>"
            + "<function name=\"ClearFieldFunction\"><param name=\"field.name\" value=\"description\"/></function></functions>"
            + "</action></actions></workflow>";

    private static DocumentsTestPlatform platform;
    private static IProject project;

    private static IWorkflowManager before;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = DocumentsTestPlatform.get();
        before = platform.useWorkflow();
        project = platform.createProject("flow");
        platform.writeEnum("flow", "type", "task:Task");
        platform.writeEnum("flow", "status", "open:Open", "progress:In Progress", "done:Done");
        platform.writeRepoFile("/flow/.cydevia/" + DocumentsTestPlatform.WORKFLOW_FILE_WORK_ITEM, WORKFLOW);
    }

    @AfterClass
    public static void restoreWorkflow() {
        platform.setWorkflowManager(before);
    }

    /** Its type left to the default, task (set before the first save it fails: see DocumentsTestPlatform). */
    private static IWorkItem createWorkItem(String id, String title) {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService().createWorkItem(project);
                wi.setValue("id", id);
                wi.setTitle(title);
                wi.setEnumerationValue("status", "open");
                wi.save();
            });
            return null;
        });
        return platform.trackerService().getWorkItem("flow", id);
    }

    private static void perform(IWorkItem wi, int actionId) {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                wi.performAction(actionId);
                wi.save();
            });
            return null;
        });
    }

    private static IWorkflowAction action(IWorkflowAction[] actions, String nativeId) {
        for (IWorkflowAction action : actions) {
            if (nativeId.equals(action.getNativeActionId())) {
                return action;
            }
        }
        throw new AssertionError("no action " + nativeId);
    }

    @Test
    public void actionWhoseConditionHoldsMovesTheStatus() {
        IWorkItem wi = createWorkItem("FL-1", "Fit the valve");
        IWorkflowAction start = action(wi.getAvailableActions(), "start");
        assertEquals("progress", start.getTargetStatus().getId());

        perform(wi, start.getActionId());

        IWorkItem back = platform.trackerService().getWorkItem("flow", "FL-1");
        assertEquals("progress", back.getStatus().getId());
        assertEquals("finish", back.getAvailableActions()[0].getNativeActionId());
    }

    @Test
    public void actionIsRefusedWhenItsConditionFailsOrItIsNotOfTheCurrentStatus() {
        IWorkItem wi = createWorkItem("FL-2", null);
        assertEquals(0, wi.getAvailableActions().length);
        Map.Entry<IWorkflowAction, String> unavailable = wi.getUnavailableActions().entrySet().iterator().next();
        IWorkflowAction start = unavailable.getKey();
        assertEquals("start", start.getNativeActionId());
        assertTrue(unavailable.getValue(), unavailable.getValue().contains("workflow.condition.fieldNonEmpty.failed.empty"));
        try {
            perform(wi, start.getActionId());
            fail("the action ran though its condition failed");
        } catch (UserFriendlyRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("core.workflow.message.workflowActionFailed Start, WorkItem, FL-2"));
            assertTrue(e.getMessage(), e.getMessage().contains("workflow.condition.fieldNonEmpty.failed.empty"));
        }

        // finish (id 1: ids index the transitions sorted by source status) belongs to status progress, not open
        IWorkItem other = createWorkItem("FL-3", "Seal the lid");
        int finish = 1;
        try {
            perform(other, finish);
            fail("an action of another status ran");
        } catch (UserFriendlyRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("core.workflow.message.statusChanged"));
        }
        assertEquals("open", platform.trackerService().getWorkItem("flow", "FL-2").getStatus().getId());
        assertEquals("open", platform.trackerService().getWorkItem("flow", "FL-3").getStatus().getId());
    }

    /** A transaction already marked for rollback queues no initial action, and the next one on the thread runs its own. */
    @Test
    public void initialActionRunsAfterATransactionThatCouldNotQueueOne() {
        IWorkItem wi = createWorkItem("FL-4", "Weigh the load");
        ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        platform.as("admin", () -> {
            try {
                platform.inTx(() -> {
                    txService.setRollbackOnly(null);
                    wi.resetWorkflow();
                });
                fail("the initial action was queued in a transaction marked for rollback");
            } catch (WrapperException expected) {
            }
            platform.inTx(() -> {
                wi.setDescription(Text.plain("Scale first"));
                wi.resetWorkflow();
                wi.save();
            });
            return null;
        });
        assertNull(platform.trackerService().getWorkItem("flow", "FL-4").getDescription());
    }
}
