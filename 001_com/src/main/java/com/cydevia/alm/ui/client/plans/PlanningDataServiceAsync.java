/*
 * Asynchronous GWT counterpart of PlanningDataService: each method keeps the same arguments and
 * adds an AsyncCallback typed with the synchronous return value, with Void for deletePlans.
 */
package com.cydevia.alm.ui.client.plans;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface PlanningDataServiceAsync {

    void canDeletePlans(Set<String> planIds, AsyncCallback<Boolean> callback);

    void deletePlans(Set<String> planIds, AsyncCallback<Void> callback);

    void canModifyPlans(@NotNull String projectId, @NotNull AsyncCallback<Boolean> callback);

    void enableEasyPlanning(@NotNull String projectId, @NotNull AsyncCallback<List<String>> callback);

}
