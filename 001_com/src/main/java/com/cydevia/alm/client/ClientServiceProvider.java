/*
 * Hands out client-side RPC proxies for the application's remote services, plus a diagrams helper,
 * all tied to the UiContext given at construction. Each service accessor calls GWT.create on the
 * synchronous service interface to get the generated asynchronous proxy. It then passes that proxy
 * through CydeviaRPCRB.setTo and returns the result. Nothing is cached, so every call builds a new
 * proxy, and only diagrams uses the stored context.
 */
package com.cydevia.alm.client;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.SharedServiceProvider;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.shared.reqif.ReqIfService;
import com.cydevia.alm.shared.reqif.ReqIfServiceAsync;
import com.cydevia.alm.shared.tracker.approvals.ApprovalsService;
import com.cydevia.alm.shared.tracker.approvals.ApprovalsServiceAsync;
import com.cydevia.alm.shared.tracker.prioritization.PrioritizationService;
import com.cydevia.alm.shared.tracker.prioritization.PrioritizationServiceAsync;
import com.cydevia.alm.shared.tracker.query.BubbleQueryService;
import com.cydevia.alm.shared.tracker.query.BubbleQueryServiceAsync;
import com.cydevia.alm.ui.client.diagrams.ClientDiagrams;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.client.plans.PlanningDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.client.tracker.LockingServiceAsync;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.diagrams.SharedDiagrams;

import org.jetbrains.annotations.NotNull;

public class ClientServiceProvider implements SharedServiceProvider {
    /**
     * Used only by diagrams(); the RPC accessors do not consult it.
     */
    @NotNull
    private final UiContext context;

    /**
     * ClientUiContext.service() builds a new provider on each call and passes itself in here.
     */
    public ClientServiceProvider(@NotNull UiContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public BubbleQueryServiceAsync bubbleQuery() {
        // CydeviaRPCRB.setTo is applied to every proxy so all services share the same request
        // setup; a new service accessor should wrap its proxy the same way.
        return CydeviaRPCRB.setTo((BubbleQueryServiceAsync) GWT.create(BubbleQueryService.class));
    }

    @Override
    @NotNull
    public TestingDataServiceAsync testing() {
        // GWT.create needs a class literal so the deferred-binding generator can produce the proxy
        // at compile time. The cast to the Async type follows the GWT RPC pairing of a service
        // interface with its asynchronous counterpart.
        return CydeviaRPCRB.setTo((TestingDataServiceAsync) GWT.create(TestingDataService.class));
    }

    @Override
    @NotNull
    public WorkItemDataServiceAsync workItems() {
        return CydeviaRPCRB.setTo((WorkItemDataServiceAsync) GWT.create(WorkItemDataService.class));
    }

    @Override
    @NotNull
    public UniversalServiceAsync universalService() {
        return CydeviaRPCRB.setTo((UniversalServiceAsync) GWT.create(UniversalService.class));
    }

    @Override
    @NotNull
    public ApprovalsServiceAsync approvals() {
        return CydeviaRPCRB.setTo((ApprovalsServiceAsync) GWT.create(ApprovalsService.class));
    }

    @Override
    @NotNull
    public LockingServiceAsync locking() {
        return CydeviaRPCRB.setTo((LockingServiceAsync) GWT.create(LockingService.class));
    }

    @Override
    @NotNull
    public PrioritizationServiceAsync prioritization() {
        return CydeviaRPCRB.setTo((PrioritizationServiceAsync) GWT.create(PrioritizationService.class));
    }

    @Override
    @NotNull
    public ReqIfServiceAsync reqIfService() {
        return CydeviaRPCRB.setTo((ReqIfServiceAsync) GWT.create(ReqIfService.class));
    }

    @Override
    @NotNull
    public PlanningDataServiceAsync planning() {
        // An explicit type argument on GWT.create replaces the cast used above; the resulting
        // proxy type is the same.
        return CydeviaRPCRB.setTo(GWT.<PlanningDataServiceAsync> create(PlanningDataService.class));
    }

    @Override
    @NotNull
    public ModulesDataServiceAsync modules() {
        return CydeviaRPCRB.setTo(GWT.<ModulesDataServiceAsync> create(ModulesDataService.class));
    }
    
    @Override
    @NotNull
    public SharedDiagrams diagrams() {
        // Unlike the RPC accessors, diagrams are backed by a new ClientDiagrams that receives the
        // context, so each call returns a separate object.
        return new ClientDiagrams(context);
    }
}
