/*
 * Builds the plan tree table for one project scope, keeping only plans that match the query or
 * have a kept descendant. populateChildrenMap seeds a map with every plan of the scope's project,
 * then processChildrenMap fills each parent's child list and collects the plans that become roots.
 * create walks those roots depth-first through createChildrenFor, and createNode bumps the shared
 * node counter in result. That counter decides whether a node carries the full transformed plan or
 * only its URI. Each creator holds per-call state in its maps and result, so create is meant to
 * run once per instance.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableData;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableNode;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlansTreeTableCreator {
    @NotNull private final IScope scope;
    @Nullable private final String query;
    @Nullable private final String sorting;
    @Nullable private final ArrayList<String> fieldIds;
    /**
     * Threshold on result.nodesCount: a node whose fullLoad flag was taken while the count was at
     * or below this value is sent fully transformed.
     */
    private final int fullLoadCount;
    /**
     * Static, so the service is looked up once when the class is initialised and shared by all
     * instances.
     */
    @NotNull private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
    /**
     * Keys are all plans of the project. A key with an empty list is a leaf; a plan missing from
     * the keys has no entry at all.
     */
    @NotNull private final StrictMap<IPlan,StrictListImpl<IPlan>> childrenMap = new StrictMapImpl<IPlan, StrictListImpl<IPlan>>();
    @NotNull private final StrictHashSet<IPlan> rootPlans = new StrictHashSet<IPlan>();
    /**
     * Plans returned by the user query; a node with no kept children survives only if it is in
     * here.
     */
    @NotNull private final StrictHashSet<IPlan> matchingPlans = new StrictHashSet<IPlan>();
    @NotNull private final PlansTreeTableData result = new PlansTreeTableData();

    public PlansTreeTableCreator(@NotNull IScope scope,
            @Nullable String query,
            @Nullable String sorting,
            @Nullable ArrayList<String> fieldIds,
            int fullLoadCount) {
        this.scope = scope;
        this.query = query;
        this.sorting = sorting;
        this.fieldIds = fieldIds;
        this.fullLoadCount = fullLoadCount;
    }

    @NotNull
    public PlansTreeTableData create() {
        // Must precede processChildrenMap, which looks parents up in the keys this call creates.
        populateChildrenMap();
        processChildrenMap();

        matchingPlans.addAll(trackerService.getPlanningManager().searchPlans(query, sorting, -1));
        for (IPlan plan:rootPlans) {
            // The flag is read before the subtree is built, and nodesCount rises only after it. So
            // with fullLoadCount 0, a matching root A with matching child B both read count 0, and
            // both come back fully loaded.
            boolean fullLoad = shouldBeFullyLoaded();
            ImmutableStrictList<PlansTreeTableNode> children = createChildrenFor(plan);
            // A root is dropped when it neither matches nor has any kept descendant.
            if ((children != null) || matchingPlans.contains(plan)) {
                result.rootNodes.add(createNode(plan, children, fullLoad));
            }
        }

        return result;
    }

    @Nullable
    private ImmutableStrictList<PlansTreeTableNode> createChildrenFor(@NotNull IPlan plan) {
        // Null only for a plan not among the project plans.
        StrictListImpl<IPlan> children = childrenMap.get(plan);
        if (children != null) {
            StrictListImpl<PlansTreeTableNode> result = new StrictListImpl<PlansTreeTableNode>();
            for (IPlan child : children) {
                boolean fullLoad = shouldBeFullyLoaded();
                ImmutableStrictList<PlansTreeTableNode> grandChildren = createChildrenFor(child);
                if ((grandChildren != null) || matchingPlans.contains(child)) {
                    result.add(createNode(child, grandChildren, fullLoad));
                }
            }

            // An empty list is turned into null, so the caller can prune a branch with one null
            // check.
            if (!result.isEmpty()) {
                return result.toImmutable();
            }
        }
        return null;
    }

    private boolean shouldBeFullyLoaded() {
        // Example: fullLoadCount 2 gives true for counts 0, 1 and 2 and false from 3 on.
        if (result.nodesCount <= fullLoadCount){
            return true;
        }
        return false;
    }

    private void populateChildrenMap() {
        final List<IPlan> allProjectPlans = trackerService.getPlanningManager().searchPlans("project.id:" + scope.getProjectId(), sorting, -1);
        for (IPlan plan : allProjectPlans) {
            childrenMap.put(plan, new StrictListImpl<IPlan>());
        }
    }

    private void processChildrenMap() {
        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        for (Map.Entry<IPlan,StrictListImpl<IPlan>> entry : childrenMap.entrySet()) {
            IPlan plan = entry.getKey();
            IPlan parent = null;
            // Unresolvable or unreadable plans keep a null parent and so become roots.
            if (!plan.isUnresolvable() && persistencePolicy.canReadInstance(plan)) {
                parent = plan.getParent();
                plan.forget();
            }
            if (parent != null) {
                StrictListImpl<IPlan> parentChildren = childrenMap.get(parent);
                // A parent outside the project search result has no entry, so its child is
                // promoted to a root.
                if (parentChildren != null) {
                    parentChildren.add(plan);
                } else {
                    rootPlans.add(plan);
                }
            } else {
                rootPlans.add(plan);
            }
        }
    }

    @NotNull
    private PlansTreeTableNode createNode(@NotNull IPlan plan, @Nullable ImmutableStrictList<PlansTreeTableNode> children, boolean fullLoad) {
        // Counts every emitted node, children before parents, and feeds shouldBeFullyLoaded.
        result.nodesCount++;
        if (fullLoad) {
            return new PlansTreeTableNode(transform(plan, fieldIds), children);
        } else {
            // Light node: the client gets only the plan URI.
            return new PlansTreeTableNode(plan.getUri().toString(), children);
        }
    }

    @NotNull
    private static JSPlan transform(@NotNull IPlan plan, @Nullable ArrayList<String> fieldIds) {
        JSPlan jsPlan = (JSPlan)PObjectDataProvider.transformInstance(plan, fieldIds, false, null, null, true, false, null);
        plan.forget();
        return jsPlan;
    }

}
