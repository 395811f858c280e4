/*
 * Status handler for plans: each call loads the plan by project and id. It reports the plan's
 * status, every option of the plan status enumeration, its finished-on date and whether the
 * current user may modify it. Switching sets the status enum value, saves the plan and returns its
 * finished-on date.
 */
package com.cydevia.alm.ui.server.status;

import com.cydevia.alm.server.api.model.plan.ProxyPlan;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanStatusDataHandler implements IStatusDataHandler {

    private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);

    private final String targetId;
    private final String projectId;

    public PlanStatusDataHandler(String targetId, String projectId) {
        this.targetId = targetId;
        this.projectId = projectId;
    }

    @NotNull
    @Override
    public StatusData getStatusData() {
        IPlan plan = getPlan(targetId, projectId);
        JSEnumOption status = AbstractTransformer.transformEnumValueToJS(plan.getStatus());

        // Options come from the Plan status enumeration in the plan's context, all of them, not
        // filtered by plan type.
        IEnumeration enumeration = plan.getDataSvc().getEnumerationForKey("Plan", "status", plan.getContextId());
        List<JSEnumOption> allStatuses = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAllOptions());

        Date finishedOn = plan.getFinishedOn();

        boolean hasPermissions = dataService.getPersistencePolicy().canModifyInstance(plan);
        // The final flag is the workflow flag, always false for plans, and an option list is
        // always supplied.
        return new StatusData(allStatuses, status, finishedOn, hasPermissions,false);
    }

    @Nullable
    @Override
    public Date switchStatus(@NotNull String statusId) {
        IPlan plan = getPlan(targetId, projectId);
        plan.setEnumerationValue("status", statusId);
        plan.save();
        // Read after saving, so the caller gets the date as it stands after the change; it may be
        // null.
        return plan.getFinishedOn();
    }

    @NotNull
    private static IPlan getPlan(@NotNull String targetId, @Nullable String projectId) {
        // Fetched through a read-only transaction, then unwrapped from its proxy to the IPlan
        // model, which offers save and enumeration access.
        return ((ProxyPlan)new ReadOnlyTransactionImpl().plans().getBy().ids(ObjectUtils.notNull(projectId), targetId)).getIPlan();
    }

}
