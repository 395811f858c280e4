package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.ui.client.model.CustomSetSaveData;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.client.model.RepoAMService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Permissions and repository access of a project, called as the client calls them. */
public class Part001SecurityTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-security-test");
        rpc.server.createProject("sec");
    }

    /**
     * Two custom sets of work items saved in the project's permissions (the global permissions the start ships first copied
     * in); a custom set saved again is a duplicate, one with a query that does not parse is refused.
     */
    @Test
    public void customSets() {
        IPermsService perms = rpc.service(IPermsService.class);
        CustomSetSaveData open = perms.saveCustomSet(new ProjectScope("sec"), "Open items", "status:open", "WorkItem");
        assertEquals(IPermsService.CustomSetSaveResult.OK, open.result);
        assertEquals(IPermsService.CustomSetSaveResult.OK, perms.saveCustomSet(new ProjectScope("sec"), "Tasks", "type:task", "WorkItem").result);
        assertEquals(IPermsService.CustomSetSaveResult.DUPLICATE_ID,
                perms.saveCustomSet(new ProjectScope("sec"), "Open items", "status:open", "WorkItem").result);
        assertEquals(IPermsService.CustomSetSaveResult.INVALID_QUERY,
                perms.saveCustomSet(new ProjectScope("sec"), "Broken", "status:(open", "WorkItem").result);
        JSUIOTableData table = perms.getPerms(new ProjectScope("sec"), null, 1000, false);
        assertTrue(table.fullLoadedItems.size() + table.remainingItemUris.size() > 0);
        assertTrue(perms.canModifyPerms(new ProjectScope("sec"), "admin"));
    }

    /** The project's repository folder and its files as access management lists them. */
    @Test
    public void resources() {
        JSUIOTableData resources = rpc.service(RepoAMService.class).getResources(new ProjectScope("sec"), null, new ArrayList<String>(), 100, false);
        assertTrue(resources.fullLoadedItems.size() + resources.remainingItemUris.size() > 0);
    }
}
