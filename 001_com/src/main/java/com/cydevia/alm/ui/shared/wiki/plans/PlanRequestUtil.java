/*
 * Builds plan query strings scoped to a project, optionally widened to plans whose projectSpan
 * lists it and narrowed to open plans (no finishedOn value) or to a work item type. It also
 * post-processes plan lists. One method keeps open plans plus their ancestors. Another reorders
 * plans that belong to other projects so their children follow them.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanRequestUtil {

    public static @NotNull String getAllPlansQuery(@NotNull String projectId) {
        // For example, projectId "P1" yields "project.id:P1".
        return "project.id" + ":" + projectId;
    }
    
    public static @NotNull String getAllPlansIncludeProjectSpanQuery(@NotNull String projectId) {
        // For "P1" this yields "project.id:P1 OR projectSpan:(P1)".
        return ("project.id" + ":" + projectId) + " OR " + ("projectSpan" + ":(" + projectId + ")");
    }

    public static @NotNull String getOpenAndAllowedTypePlansQuery(@NotNull String projectId, @NotNull String workItemTypeId) {
        // Matches plans of the project whose allowedTypes holds the given type or the fixed
        // literal below, and excludes finished plans.
        return ("project.id" + ":" + projectId)
               + " AND ("
               + ("allowedTypes" + ":" + workItemTypeId)
               + " OR " + ("allowedTypes" + ":" + "######NULL") + ")"
               + " AND NOT "
               + "HAS_VALUE:finishedOn";
    }
    
    public static @NotNull String getOpenAndAllowedTypePlansIncludeProjectSpanQuery(@NotNull String projectId,
            @NotNull String workItemTypeId) {
        // Own-project plans count only when they have no projectSpan value. Spanned plans count
        // through the projectSpan clause. Both are then filtered by type and openness.
        return ("((" + "project.id" + ":" + projectId + " AND NOT HAS_VALUE:" + "projectSpan"
                + ") OR " + "projectSpan" + ":(" + projectId + ")") + ")"
                + ("AND (" + "allowedTypes" + ":" + workItemTypeId + " OR " + "allowedTypes"
                        + ":" + "######NULL" + ")")
               + " AND NOT "
               + "HAS_VALUE:finishedOn";
    }

    public static @NotNull String getOpenPlansQuery(@NotNull String projectId) {
        return ("project.id" + ":" + projectId) + " AND NOT " + "HAS_VALUE:finishedOn";
    }
    
    public static @NotNull String getOpenPlansIncludeProjectSpanQuery(@NotNull String projectId) {
        // The finishedOn exclusion is repeated inside each OR branch so it applies to both
        // alternatives.
        return ("(" + "project.id" + ":" + projectId + " AND NOT " + "HAS_VALUE:finishedOn" + ")" + " OR "
                + "(" + "projectSpan" + ":(" + projectId + ")" + " AND NOT " + "HAS_VALUE:finishedOn" + ")");
    }

    /**
     * Collects every resolvable unfinished plan and its resolvable ancestors, then keeps matching
     * input plans in their original order. For example, an open child under a finished parent
     * keeps both. A finished plan with no open descendant is dropped. The input is iterated twice,
     * so it must be re-iterable.
     */
    public static @NotNull Iterable<Plan> getOpenPlansWithParents(@NotNull Iterable<? extends Plan> plans) {
        Set<Plan> allPlans = new HashSet<Plan>();
        for (Plan plan: plans) {
            if (plan.isUnresolvable()) {
                continue;
            }
            if (!plan.utils().isFinished()) {
                addWithParents(plan, allPlans);
            }
            plan.forget();
        }
        return filter(plans, allPlans);
    }
    
    /**
     * A plan counts as foreign when its current reference's project differs from projectId.
     * Foreign plans not yet reached as children become roots, and their descendants are collected.
     * The result is the input without foreign non-roots and without collected children, followed
     * by all collected children. For example, A (own), X (foreign) and Y (foreign, child of X)
     * give A, X, Y. Collected children may include plans absent from the input.
     */
    public static @NotNull Iterable<? extends Plan> processPlansFromProjectSpan(@NotNull Iterable<? extends Plan> plans,
            @Nullable String projectId) {
        //all plans from another scope
        StrictListImpl<Plan> plansFromAnotherScopes = new StrictListImpl<Plan>();
        for (Plan plan : plans) {
            if (!StringUtils.areEqual(plan.getReferenceToCurrent().projectId(), projectId)) {
                plansFromAnotherScopes.add(plan);
            }
        }

        StrictListImpl<Plan> resultRoots = new StrictListImpl<Plan>();
        StrictListImpl<Plan> resultChildren = new StrictListImpl<Plan>();
        // select roots from all plans from another scope
        for (Plan plan : plansFromAnotherScopes) {
            if (!plan.isUnresolvable()
                    && !resultChildren.contains(plan)
                    && !resultRoots.contains(plan)) {
                resultRoots.add(plan);
                //recursively for each plan's children
                processChildren(plan, resultRoots, resultChildren);
            }
        }

        //select plans which parent plan in current scope
        StrictListImpl<Plan> notRootPlans = new StrictListImpl<Plan>(plansFromAnotherScopes);
        notRootPlans.removeAll(resultRoots);
        StrictListImpl<Plan> plansList = new StrictListImpl<Plan>(plans);
        plansList.removeAll(notRootPlans);
        plansList.removeAll(resultChildren);
        plansList.addAll(resultChildren);
        return plansList;
    }

    private static void processChildren(@NotNull Plan plan, @NotNull StrictListImpl<Plan> roots,
            @NotNull StrictListImpl<Plan> resChildren) {
        // Children are read before forget is called on the plan.
        IterableWithSize<Plan> children = plan.children();
        plan.forget();
        for (Plan child : children) {
            // Skipping children already collected prevents walking a subtree twice.
            if (!child.isUnresolvable() && !resChildren.contains(child)) {
                resChildren.add(child);
                if (roots.contains(child)) {
                    // A former root that turns out to be a child is demoted, and its subtree is
                    // not walked again because it was already processed as a root.
                    roots.remove(child);
                } else {
                    processChildren(child, roots, resChildren);
                }
            }
        }
    }
    
    /**
     * Climbs the parent chain, stopping at a null or unresolvable parent.
     */
    private static void addWithParents(@Nullable Plan plan, @NotNull Set<Plan> set) {
        if (plan == null || plan.isUnresolvable()) {
            return;
        }
        set.add(plan);
        addWithParents(plan.fields().parent().get(), set);
    }

    /**
     * Preserves the input's order and any duplicates it holds.
     */
    private static @NotNull Iterable<Plan> filter(@NotNull Iterable<? extends Plan> plans, @NotNull Set<Plan> allow) {
        ArrayList<Plan> filtered = new ArrayList<Plan>();
        for (Plan plan: plans) {
            if (allow.contains(plan)) {
                filtered.add(plan);
            }
        }
        return filtered;
    }
}
