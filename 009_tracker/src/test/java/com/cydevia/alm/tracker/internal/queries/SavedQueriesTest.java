package com.cydevia.alm.tracker.internal.queries;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ISavedQueriesManager;
import com.cydevia.alm.tracker.SavedQuery;
import com.cydevia.alm.tracker.internal.model.TrackerTestAccess;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;

import java.util.List;

import org.junit.Test;

/** Saved queries through the tracker service, with the data handler the start (server Part009Activity) registers. */
public class SavedQueriesTest {

    @Test
    public void queriesSavedForAllAndForAUserAreReadBackWithTheirScopes() throws Exception {
        // The cast gives access to registerDataHandler.
        RepositoryConfigService configService = (RepositoryConfigService) PlatformContext.getPlatform().lookupService(
                IRepositoryConfigService.class);
        // Global queries go to queries.xml and user queries to user-queries.xml. Both handlers
        // must be registered before anything is saved.
        configService.registerDataHandler("com.cydevia.alm.tracker.queries", "tracker/queries.xml", new QueriesConfigDataHandler());
        configService.registerDataHandler("com.cydevia.alm.tracker.user_queries", "tracker/user-queries.xml", new QueriesConfigDataHandler());
        IUser user = TrackerTestAccess.projectService().getUser("admin");
        ISavedQueriesManager queries = TrackerTestAccess.trackerService().getSavedQueriesManager();

        List<?> saved = TrackerTestAccess.as("admin", () -> {
            queries.saveGlobalQuery("open", "status:open");
            queries.saveUserQuery(user, "mine", "assignee.id:admin");
            return queries.getSavedQueries(null, user);
        });

        assertEquals(2, saved.size());
        // Global queries come before user queries in the result.
        SavedQuery globalQuery = (SavedQuery) saved.get(0);
        assertEquals("open", globalQuery.name);
        assertEquals("status:open", globalQuery.query);
        assertEquals(SavedQuery.SCOPE_GLOBAL, globalQuery.scope);
        SavedQuery userQuery = (SavedQuery) saved.get(1);
        assertEquals("mine", userQuery.name);
        assertEquals(SavedQuery.SCOPE_USER, userQuery.scope);
    }
}
