/*
 * Gives UI code one place to reach its client-side service handles: the async RPC interfaces for
 * work items, testing, approvals, prioritization, ReqIF, locking, planning, modules, bubble
 * queries and the universal service, plus the diagram helper. Each accessor is marked @NotNull, so
 * callers may use the result directly without a null check; results of the async handles come back
 * later through callbacks instead of return values.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.reqif.ReqIfServiceAsync;
import com.cydevia.alm.shared.tracker.approvals.ApprovalsServiceAsync;
import com.cydevia.alm.shared.tracker.prioritization.PrioritizationServiceAsync;
import com.cydevia.alm.shared.tracker.query.BubbleQueryServiceAsync;
import com.cydevia.alm.ui.client.plans.PlanningDataServiceAsync;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.LockingServiceAsync;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.diagrams.SharedDiagrams;

import org.jetbrains.annotations.NotNull;

public interface SharedServiceProvider {

    @NotNull
    BubbleQueryServiceAsync bubbleQuery();

    @NotNull
    TestingDataServiceAsync testing();

    @NotNull
    WorkItemDataServiceAsync workItems();

    @NotNull
    UniversalServiceAsync universalService();

    @NotNull
    ApprovalsServiceAsync approvals();

    @NotNull
    PrioritizationServiceAsync prioritization();

    @NotNull
    ReqIfServiceAsync reqIfService();

    @NotNull
    LockingServiceAsync locking();

    @NotNull
    PlanningDataServiceAsync planning();

    @NotNull
    ModulesDataServiceAsync modules();

    @NotNull
    SharedDiagrams diagrams();

}
