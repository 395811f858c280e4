/*
 * Declares the synchronous GWT RPC service at relative path PlanningDataService for checking and
 * deleting plans, checking plan modify rights in a project and enabling easy planning.
 */
package com.cydevia.alm.ui.client.plans;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("PlanningDataService")
public interface PlanningDataService extends RemoteService {

    boolean canDeletePlans(@Nullable Set<String> planIds);

    void deletePlans(@Nullable Set<String> planIds);

    boolean canModifyPlans(@NotNull String projectId);

    @NotNull
    List<String> enableEasyPlanning(@NotNull String projectId);
}
