/*
 * Work items list builder that adds sorting, sidebar choices, a tab and an all-levels filter to
 * the shared query parts. Every method returns this builder, so calls chain until the link is
 * rendered.
 */
package com.cydevia.alm.shared.api.utils.links;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemsLinkBuilder extends WorkItemsQueryPartsLinkBuilder<WorkItemsLinkBuilder> {

    @NotNull
    WorkItemsLinkBuilder sorting(@Nullable String sortBy);

    @NotNull
    WorkItemsLinkBuilder sidebarTestRun(@Nullable String selectedTestRunId);

    @NotNull
    WorkItemsLinkBuilder sidebarPlanning(@Nullable String planningView);

    /**
     * Unlike the other sidebar setters, prioritization requires a non-null key.
     */
    @NotNull
    WorkItemsLinkBuilder sidebarPrioritization(@NotNull String prioritizationKey);

    @NotNull
    WorkItemsLinkBuilder sidebarApprovals(boolean pending);

    @NotNull
    WorkItemsLinkBuilder tab(@NotNull String tab);

    @NotNull
    WorkItemsLinkBuilder filterAllLevels();

}
