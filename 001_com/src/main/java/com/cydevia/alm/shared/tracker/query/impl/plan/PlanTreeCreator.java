/*
 * Turns a flat iterable of plans into a forest in two passes. create builds one node per
 * resolvable plan, keyed by the plan. createTree then attaches each node to its parent's node, or
 * makes it a root when there is no such node. Subclasses decide the node type and how a child is
 * linked through createNode and addChild.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PlanTreeCreator<T> {

    @NotNull
    public final StrictListImpl<T> create(@NotNull Iterable<? extends Plan> plans) {
        StrictMap<Plan, T> map = new StrictMapImpl<Plan, T>();
        for (Plan plan : plans) {
            // Unresolvable plans get no node. Any plan whose parent was skipped becomes a root,
            // because its parent lookup finds nothing.
            if (plan.isUnresolvable()) {
                continue;
            }
            map.put(plan, createNode(plan));
        }
        return createTree(map);
    }

    @NotNull
    private StrictListImpl<T> createTree(@NotNull StrictMap<Plan, T> map) {
        StrictListImpl<T> rootNodes = new StrictListImpl<T>();
        // Every node exists before linking starts, so a child finds its parent wherever the two
        // appear in the input. For example, with A having no parent and B having parent A, B goes
        // under A's node. If A is not among the plans, B becomes a root.
        for (Map.Entry<Plan, T> entry : map.entrySet()) {
            Plan parent = entry.getKey().fields().parent().get();
            if (parent != null) {
                T parentNode = map.get(parent);
                if (parentNode != null) {
                    addChild(parentNode, entry.getValue());
                } else {
                    rootNodes.add(entry.getValue());
                }
            } else {
                rootNodes.add(entry.getValue());
            }
        }
        return rootNodes;
    }

    @NotNull
    protected abstract T createNode(@NotNull Plan plan);

    protected abstract void addChild(@NotNull T parent, @NotNull T child);

}
