/*
 * Tracks one plan's membership as shown in the planning sidebar: the items loaded from the plan,
 * plus pending additions and removals layered on top of them, and per-item estimates.
 * getDecoration turns that state into a color and an add or remove action whose click handler
 * calls add or remove. Those methods adjust the pending sets and pass the touched items to
 * details.update. countDelta and plannedDelta summarize the pending change, createSaveRequest
 * packages it, and clearUnsavedChanges discards it. initialize fills the original items, and an
 * item gets no decoration until its estimate has been loaded.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.widget.SharedEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanningSidebarItems implements IsSerializable, Serializable {

    public static final String NOT_PLANNED_COLOR = "#dddddd";

    enum ItemState {
        ORIGINAL,
        ADDED,
        REMOVED
    }

    private PlanningSidebarDetails details;

    /**
     * Maps each reference to itself, so itemsUpdated can hand back the stored instance that
     * matches an equal incoming reference.
     */
    @NotNull
    private StrictMap<WorkItemReference, WorkItemReference> originalItems = new StrictMapImpl<WorkItemReference, WorkItemReference>();

    @NotNull
    private StrictHashSet<WorkItemReference> addedItems = new StrictHashSet<WorkItemReference>();

    @NotNull
    private StrictHashSet<WorkItemReference> removedItems = new StrictHashSet<WorkItemReference>();

    /**
     * A key whose value is null still counts as loaded for isEstimateLoadedFor, but isAllowed
     * returns false for it.
     */
    @NotNull
    private Map<WorkItemReference, Float> estimates = new HashMap<WorkItemReference, Float>();

    /**
     * Per-item amounts added to plannedDelta for original items, skipped for any item pending
     * removal.
     */
    @NotNull
    private StrictMap<WorkItemReference, Float> originalItemsEstimateDeltas = new StrictMapImpl<WorkItemReference, Float>();

    /**
     * Null until initialize runs; getDecoratorColor then falls back to "blue".
     */
    private String color;

    public PlanningSidebarItems(@NotNull PlanningSidebarDetails details) {
        this.details = details;
    }

    @SuppressWarnings("unused")
    // for serialization
    private PlanningSidebarItems() {
    }

    public void initialize(@NotNull Plan plan) {
        for (WorkItem item : plan.items().resolvable()) {
            WorkItemReference reference = item.getReference();
            originalItems.put(reference, reference);
        }
        this.color = plan.decorationColor();
    }

    public boolean isEstimateLoadedFor(@NotNull WorkItemReference item) {
        return estimates.containsKey(item);
    }

    @Nullable
    public Decoration getDecoration(@NotNull UiContext context, @NotNull WorkItemReference item, boolean hasPermission) {
        if (!isEstimateLoadedFor(item)) {
            return null;
        }
        // True when the item is not currently in the plan, either never in it or pending removal,
        // so the action offers to add it.
        boolean add = !containsWorkItem(item);
        BaseDecoration decoration = new BaseDecoration();
        decoration.setColor(getDecoratorColor(add));
        createDecorationAction(context, item, add, decoration, hasPermission);
        return decoration;
    }

    public boolean containsWorkItem(@NotNull WorkItemReference item) {
        ItemState state = findItemState(item);
        return state != null && state != ItemState.REMOVED;
    }

    private void createDecorationAction(@NotNull final UiContext context, @NotNull final WorkItemReference item, final boolean add, @NotNull BaseDecoration decoration,
            boolean hasPermission) {
        BaseAction action = decoration.addAction();
        // Only an add icon reflects the allowed state: the plus is shown disabled when the
        // estimate is null or permission is missing, while removal always shows the minus.
        boolean allowed = isAllowed(item);
        action.setIcon(getDecoratorActionIcon(add, allowed && hasPermission));
        if (hasPermission) {
            // Adding an item without a non-null estimate gets only an explanatory tooltip, with no
            // click handler.
            if (add && !allowed) {
                action.setTooltip(context.localization().getString("richtext.sidebar.panel.planning.addItemNotAllowedTooltip"));
            } else {
                action.setClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {

                        if (add) {
                            PlanningSidebarItems.this.add(new StrictHashSet<WorkItemReference>(item));
                        } else {
                            PlanningSidebarItems.this.remove(new StrictHashSet<WorkItemReference>(item));
                        }
                    }
                });
                action.setId(add ? "planning-add" : "planning-remove");
                action.setTooltip(
                        add ? context.localization().getString("richtext.sidebar.panel.planning.add.tooltip") : context.localization().getString("richtext.sidebar.panel.planning.remove.tooltip"));
            }
        } else {
            action.setTooltip(context.localization().getString("richtext.sidebar.panel.planning.cannotModifyPlans"));
        }
    }

    @NotNull
    private String getDecoratorActionIcon(boolean add, boolean allowed) {
        if (add) {
            return allowed ? "/cydevia/ria/images/control/tablePlus.png" : "/cydevia/ria/images/control/dtablePlus.png";
        }
        return "/cydevia/ria/images/control/tableMinus.png";
    }

    @NotNull
    private String getDecoratorColor(boolean add) {
        if (add) {
            return NOT_PLANNED_COLOR;
        }
        return color != null ? color : "blue";
    }

    public boolean isAllowed(@NotNull WorkItemReference item) {
        if (estimates.get(item) != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public ItemState findItemState(@NotNull WorkItemReference item) {
        // Removed is checked first. add and remove keep addedItems and removedItems disjoint, and
        // removedItems only ever holds original items.
        if (removedItems.contains(item)) {
            return ItemState.REMOVED;
        }
        if (addedItems.contains(item)) {
            return ItemState.ADDED;
        }
        if (originalItems.containsKey(item)) {
            return ItemState.ORIGINAL;
        }
        return null;
    }

    public void add(@NotNull StrictHashSet<WorkItemReference> items) {
        if (items.isEmpty()) {
            return;
        }
        items = new StrictHashSet<WorkItemReference>(items);
        addedItems.addAll(items);
        // Re-adding an original item only cancels its pending removal. For example, with A
        // original, remove(A) makes removedItems {A}; a later add(A) puts A into addedItems,
        // removes it again because it is original, and clears it from removedItems, so A is back
        // to ORIGINAL.
        addedItems.removeAll(originalItems.keySet());
        removedItems.removeAll(items);
        details.update(items);

    }

    public void remove(@NotNull StrictHashSet<WorkItemReference> items) {
        if (items.isEmpty()) {
            return;
        }
        items = new StrictHashSet<WorkItemReference>(items);
        removedItems.addAll(items);
        // Only original items can be pending removal, so removing an item that was just pending
        // addition simply cancels the addition.
        removedItems.retainAll(originalItems.keySet());
        addedItems.removeAll(items);
        details.update(items);
    }

    public void setEstimate(@NotNull WorkItemReference item, @Nullable Float estimate) {
        estimates.put(item, estimate);
    }

    public void setEstimates(@NotNull Map<WorkItemReference, Float> estimates) {
        this.estimates.putAll(estimates);
    }

    public void setOriginalItemsEstimateDetlas(@NotNull StrictMap<WorkItemReference, Float> deltas) {
        this.originalItemsEstimateDeltas.putAll(deltas);
        // An empty set is passed because the deltas affect the totals, not the decoration of
        // specific items.
        details.update(new StrictHashSet<WorkItemReference>());
    }

    /**
     * Net item count change; for example, 3 added and 1 removed gives 2.
     */
    public int countDelta() {
        return addedItems.size() - removedItems.size();
    }

    /**
     * Missing or null estimates count as zero. For example, with A added (estimate 5), B removed
     * (estimate 3) and deltas {C: 2, B: 1}, the result is 5 - 3 + 2 = 4, because B's delta is
     * skipped as removed.
     */
    public float plannedDelta() {
        float result = 0;
        for (WorkItemReference item : addedItems) {
            Float estimate = estimates.get(item);
            if (estimate != null) {
                result += estimate;
            }
        }

        for (WorkItemReference item : removedItems) {
            Float estimate = estimates.get(item);
            if (estimate != null) {
                result -= estimate;
            }
        }

        for (Map.Entry<WorkItemReference, Float> entry : originalItemsEstimateDeltas.entrySet()) {
            if (!removedItems.contains(entry.getKey())) {
                result += entry.getValue();
            }
        }

        return result;
    }

    public boolean areThereUnsavedChanges() {
        if (addedItems.isEmpty() && removedItems.isEmpty()) {
            return false;
        }
        return true;
    }

    public void clearUnsavedChanges() {
        StrictHashSet<WorkItemReference> clearedItems = new StrictHashSet<>();
        clearedItems.addAll(addedItems);
        clearedItems.addAll(removedItems);

        addedItems.clear();
        removedItems.clear();

        details.update(clearedItems);
    }

    @Nullable
    public PlanningSidebarSubSaveRequest createSaveRequest() {
        if (addedItems.isEmpty() && removedItems.isEmpty()) {
            return null;
        }
        return new PlanningSidebarSubSaveRequest(details.getReference(), addedItems, removedItems);
    }

    /**
     * For each updated original item, returns its stored reference and drops its estimate delta.
     * For any other item, drops its cached estimate, so it shows no decoration until the estimate
     * is set again. Returns only the original items found.
     */
    @NotNull
    public StrictHashSet<WorkItemReference> itemsUpdated(@NotNull StrictHashSet<WorkItemReference> items) {
        StrictHashSet<WorkItemReference> result = new StrictHashSet<WorkItemReference>();
        for (WorkItemReference item : items) {
            WorkItemReference originalItem = originalItems.get(item);
            if (originalItem != null) {
                result.add(originalItem);
                originalItemsEstimateDeltas.remove(originalItem);
            } else {
                estimates.remove(item);
            }
        }
        details.update(items);
        return result;
    }

    /**
     * Adds into the caller's set, including keys whose estimate is null.
     */
    public void collectItemsForWhichEstimatesAreLoaded(@NotNull StrictHashSet<WorkItemReference> items) {
        items.addAll(estimates.keySet());
        items.addAll(originalItemsEstimateDeltas.keySet());
    }
}
