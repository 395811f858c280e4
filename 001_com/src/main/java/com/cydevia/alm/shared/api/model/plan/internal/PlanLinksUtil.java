/*
 * Builds portal links that open the work items of one plan, either in prioritization view or in
 * table view with the planning sidebar. Both public link builders pick a builder the same way: a
 * project-scoped one when the plan spans no projects and its reference names a project, otherwise
 * a repository-wide one. The default query matches work items whose PLAN field holds the plan's
 * reference path, and the prioritization field falls back to "priority" when the plan sets none.
 */
package com.cydevia.alm.shared.api.model.plan.internal;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class PlanLinksUtil {
    
    @NotNull
    private final Plan plan;
    
    public PlanLinksUtil(@NotNull Plan plan) {
        this.plan = plan;
    }
    
    @NotNull
    private SharedContext context() {
        return plan.transaction().context();
    }

    @NotNull
    public PortalLink getPrioritizationLink() {
        String prioritizationField = getPrioritizationField();
        WorkItemsLinkBuilder workItems = null;
        String projectId = plan.getReferenceToCurrent().projectId();
        // Project scope is used only for a plan without a project span whose reference carries a
        // project id; a null project id forces the repository-wide link.
        if (plan.fields().projectSpan().isEmpty() && projectId != null) {
            workItems = workItems(projectId);
        } else {
            workItems = context().createPortalLink().repository().workItems();
        }
        return workItems
                .query(getWorkItemsInPlanQuery())
                .sidebarPrioritization(prioritizationField);
    }

    @NotNull
    public PortalLink getOpenInTableLink() {
        return getOpenInTableLink(getWorkItemsInPlanQuery());
    }
    
    @NotNull
    public PortalLink getOpenInTableLink(@NotNull String query) {
        String planId = plan.fields().id().get();
        String prioritizationField = getPrioritizationField();
        String projectId = plan.getReferenceToCurrent().projectId();
        WorkItemsLinkBuilder workItems = null;
        if (plan.fields().projectSpan().isEmpty() && projectId != null) {
            workItems = workItems(projectId);
        } else {
            workItems = context().createPortalLink().repository().workItems();
            // Outside project scope the sidebar is given the full reference path instead of the
            // bare plan id.
            planId = plan.getReferenceToCurrent().toPath();
        }
        return workItems
                .query(query)
                .sorting("~" + prioritizationField)
                .sidebarPlanning(planId);
    }

    @NotNull
    private WorkItemsLinkBuilder workItems(@NotNull String projectId) {
        return context().createPortalLink().project(projectId).workItems();
    }

    @NotNull
    public String getPrioritizationField() {
        String field = plan.fields().prioritizationField().get();
        // A null, empty or whitespace-only field, for example "  ", yields "priority"; any other
        // value is returned untrimmed.
        return StringUtils.isEmptyTrimmed(field) ? "priority" : field;
    }

    @NotNull
    private String getWorkItemsInPlanQuery() {
        // Produces a Lucene clause on the PLAN field whose single value is the plan's reference
        // path.
        LuceneQueryPart part = new LuceneQueryPart("PLAN");
        part.addValue(plan.getReferenceToCurrent().toPath());
        String query = part.toLuceneString();
        return query;
    }
}
