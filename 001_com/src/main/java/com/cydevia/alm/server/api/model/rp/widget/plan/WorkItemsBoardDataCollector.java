/*
 * Fills the board renderer's columnsWithItems map: for every column and every top-level work item,
 * it collects the child items whose status falls in that column. fillData is the entry point,
 * because initColumns must create each column's per-item lists before initChildren adds into them.
 * Children are found by a search over linked work items at the top-level item's requested
 * revision, sorted by the plan's prioritization field, then severity and priority. The collector
 * reads and writes the renderer's fields topLevelWorkitems, columns, roles and columnsWithItems.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class WorkItemsBoardDataCollector {
    @NotNull
    private final WorkItemsBoardRenderer workItemsBoardRenderer;

    WorkItemsBoardDataCollector(@NotNull WorkItemsBoardRenderer workItemsBoardRenderer) {
        this.workItemsBoardRenderer = workItemsBoardRenderer;
    }

    void fillData() {
        initColumns();

        for (WorkItem item : workItemsBoardRenderer.topLevelWorkitems) {
            initChildren(item);
        }
    }

    private void initChildren(@NotNull WorkItem currentTopLevelWI) {
        // With no roles configured the query matches links of any role, so children are filtered
        // below; with roles the query itself limits the links to those roles.
        String queryForChildren = buildQueryForChildren(currentTopLevelWI); // linkedWorkItems:wiid
        ModelObjectsSearch<? extends WorkItem> workitems = currentTopLevelWI.transaction().workItems().search()
                .query(queryForChildren)
                .sort(getChildrenSortingOrder())
                .baseline(currentTopLevelWI.getReference().requestedRevision());

        List<WorkItem> children;
        // A child is kept only when one of its links has a role flagged as parent and points to
        // this top-level item.
        if (workItemsBoardRenderer.roles.isEmpty()) {
            children = new ArrayList<>();
            for (WorkItem child : workitems) {
                if (!child.isUnresolvable()) {
                    for (LinkedWorkItem linkedWorkItem : child.fields().linkedWorkItems()) {
                        EnumOption role = linkedWorkItem.fields().role().get();
                        if (role != null && role.fields().parent().get() && currentTopLevelWI.equals(linkedWorkItem.fields().workItem().get())) {
                            children.add(child);
                        }
                    }
                    child.forget();
                }
            }
        } else {
            // With roles, the query already narrows the links, so every search result is taken.
            children = (List<WorkItem>) workitems.toArrayList();
        }

        for (Map.Entry<String, Map<WorkItem, List<WorkItem>>> entry : workItemsBoardRenderer.columnsWithItems.entrySet()) {
            List<String> currentStatuses = workItemsBoardRenderer.columns.get(entry.getKey());
            List<WorkItem> columnChildren = entry.getValue().get(currentTopLevelWI);
            for (WorkItem child : children) {
                if (!child.isUnresolvable()) {
                    String status = child.fields().status().optionId();
                    // A child goes into each column whose status list contains its status option
                    // id, keeping the search order.
                    if (currentStatuses.contains(status)) {
                        columnChildren.add(child);
                    }
                    child.forget();
                }
            }
        }
    }

    @NotNull
    private String getChildrenSortingOrder() {
        String prioritizationField = workItemsBoardRenderer.getPlan().fields().prioritizationField().get();
        if (!StringUtils.isEmpty(prioritizationField)) {
            // For a prioritization field such as "rank" the order string is "~rank severity
            // ~priority"; without one it is "severity ~priority".
            prioritizationField = "~" + prioritizationField + " ";
        } else {
            prioritizationField = "";
        }
        return prioritizationField + "severity" + " ~" + "priority";
    }

    private void initColumns() {
        for (Map.Entry<String, List<String>> entry : workItemsBoardRenderer.columns.entrySet()) {
            // LinkedHashMap keeps top-level items in their original order. Each item starts with
            // an empty list, so initChildren can add to it without null checks.
            LinkedHashMap<WorkItem, List<WorkItem>> wis = new LinkedHashMap<>();
            workItemsBoardRenderer.columnsWithItems.put(entry.getKey(), wis);
            for (WorkItem item : workItemsBoardRenderer.topLevelWorkitems) {
                wis.put(item, new ArrayList<>());
            }
        }
    }

    @NotNull
    private String buildQueryForChildren(@NotNull WorkItem parent) {
        String id = parent.getReferenceToCurrent().toPath();
        // For roles r1 and r2 and parent path P, the query is "linkedWorkItems:r1=P OR
        // linkedWorkItems:r2=P".
        if (workItemsBoardRenderer.roles.isEmpty()) {
            return "linkedWorkItems:" + id;
        } else {
            StringBuilder result = new StringBuilder();
            boolean isFirst = true;
            for (String role : workItemsBoardRenderer.roles) {
                if (!isFirst) { // or
                    result.append(" OR ");
                }
                isFirst = false;
                result.append("linkedWorkItems:").append(role).append("=").append(id);
            }
            return result.toString();
        }

    }
}
