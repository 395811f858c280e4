/*
 * Handles client RPC calls that check and perform plan deletion, check whether plans may be
 * modified in a project, and enable easy planning in a project. The tracker and data services are
 * looked up once when the class loads and are shared by every request. The delete check, the
 * deletion and easy planning each run inside a TransactionalExecuter. Both deletion calls resolve
 * each URI with getPlan, which loads a versioned instance through the data service.
 */
package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanningDataServiceImpl extends RPCServlet implements PlanningDataService {
    
    private static final long serialVersionUID = 1L;
    /**
     * Resolved once at class initialization and shared by all requests to this servlet.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    @Override
    public boolean canDeletePlans(@Nullable final Set<String> uris) {
        // execute runs executeImpl inside a transaction and returns its result.
        return new TransactionalExecuter<Boolean>() {
            @Override
            @Nullable
            public Boolean executeImpl() {
                // A null or empty set yields true; the first plan the persistence policy refuses
                // to delete stops the loop and returns false.
                boolean result = true;
                IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
                if (uris != null) {
                    for (String uri : uris) {
                        IPlan plan = getPlan(uri, null);
                        result = persistencePolicy.canDeleteInstance(plan);
                        if (!result) {
                            return false;
                        }
                    }
                }
                return result;
            }
        }.execute();
    }
    
    @NotNull
    private IPlan getPlan(@NotNull String uri, @Nullable String revision) {
        try {
            SubterraURI subterraURI = SubterraURI.getSubterraURI(uri);
            // A revision that ObjectUtils.emptyString reports as empty is passed on as null, so an
            // empty revision and a missing one are handled alike.
            revision = ObjectUtils.emptyString(revision) ? null : revision;
            IPlan plan = (IPlan) dataService.getVersionedInstance(subterraURI, revision);
            return plan;
        } catch (URISyntaxException e) {
            // A malformed URI surfaces to the caller as an unchecked exception wrapping the
            // URISyntaxException.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void deletePlans(@Nullable final Set<String> uris) {
        new TransactionalExecuter<Void>() {
            @Override
            @Nullable
            public Void executeImpl() {
                // A null set does nothing; all plans are deleted in one transaction, and an
                // exception from any of them propagates out of execute.
                if (uris != null) {
                    for (String uri : uris) {
                        IPlan plan = getPlan(uri, null);
                        plan.delete();
                    }
                }
                return null;
            }
        }.execute();
        
    }

    @Override
    public boolean canModifyPlans(@NotNull String projectId) {
        // Unlike the other calls, this check runs outside a TransactionalExecuter.
        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        return persistencePolicy.canModifyInstances("Plan", getContextId(projectId));
    }

    private IContextId getContextId(String projectId) {
        IContextId contextId;
        // A null project id checks permissions in the global context named "default"; otherwise
        // the project's own context is used.
        if (projectId == null) {
            contextId = ContextId.getGlobalContextId("default");
        } else {
            ITrackerProject project = trackerService.getTrackerProject(projectId);
            contextId = project.getContextId();
        }
        return contextId;
    }

    @Override
    @NotNull
    public List<String> enableEasyPlanning(@NotNull final String projectId) {
        return new TransactionalExecuter<List<String>>() {
            @Override
            @NotNull
            public List<String> executeImpl() {
                // The list returned by the planning manager is passed straight back to the client.
                return trackerService.getPlanningManager().enableEasyPlanningInProject(projectId);
            }
        }.execute();
    }
}
