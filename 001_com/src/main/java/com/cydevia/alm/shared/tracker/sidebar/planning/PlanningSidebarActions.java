/*
 * Builds a two-button panel that turns the current work-item selection into plan edits.
 * itemsSelected copies the incoming selection and calls update, which sorts each selected item by
 * its state in the shared PlanningSidebarItems. Items with no state or REMOVED go to the add set
 * if allowed, and ORIGINAL or ADDED go to the remove set. updateButtons then shows each set's size
 * in its button and enables it accordingly. The click handlers pass the matching set to items.add
 * or items.remove but do not recompute the sets, so the sets stay as they are until update or
 * itemsSelected runs again.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningDetails;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PlanningSidebarActions {
    @NotNull
    private final UiContext context;
    @NotNull
    private final PlanningSidebarItems items;
    @NotNull
    final SharedPanel panel;
    @NotNull
    private final SharedButton addButton;
    @NotNull
    private final SharedButton removeButton;
    
    /**
     * Last selection received through itemsSelected, kept so update can re-sort it when item
     * states change without a new selection.
     */
    @NotNull
    private final StrictHashSet<WorkItemReference> selectedItems = new StrictHashSet<WorkItemReference>();
    /**
     * This set and the next are rebuilt from scratch by every update call; each is exactly what a
     * click on the matching button hands to items.
     */
    @NotNull
    private final StrictHashSet<WorkItemReference> selectedItemsToAdd = new StrictHashSet<WorkItemReference>();
    @NotNull
    private final StrictHashSet<WorkItemReference> selectedItemsToRemove = new StrictHashSet<WorkItemReference>();

    PlanningSidebarActions(@NotNull UiContext context, @NotNull PlanningSidebarItems items) {
        this.context = context;
        this.items = items;
        panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-PlanningSidebar-buttonsPanel");
        addButton = context.create().button().plain().setStylePrimaryName("cydevia-TestRunPlanning-addButton");
        removeButton = context.create().button().plain().setStylePrimaryName("cydevia-TestRunPlanning-removeButton");
        setUpButtons();
        // selectedItems is still empty here, so both buttons start with a count of 0 and disabled.
        update();
    }

    private void setUpButtons() {
        addButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                PlanningSidebarActions.this.items.add(PlanningSidebarActions.this.selectedItemsToAdd);
            }
        });
        removeButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                PlanningSidebarActions.this.items.remove(PlanningSidebarActions.this.selectedItemsToRemove);
            }
        });
        
        panel.add(addButton);
        panel.add(removeButton);
    }

    public void itemsSelected(@NotNull StrictHashSet<WorkItemReference> items) {
        selectedItems.clear();
        selectedItems.addAll(items);
        update();
    }

    public void update() {
        selectedItemsToAdd.clear();
        selectedItemsToRemove.clear();
        for (WorkItemReference item : selectedItems) {
            PlanningSidebarItems.ItemState state = items.findItemState(item);
            // Example: three selected items, one unplanned and allowed, one REMOVED but not
            // allowed, one ADDED, give an add count of 1 and a remove count of 1; the disallowed
            // item is in neither set, as is any item whose state is not one of these four.
            if (state == null || state == PlanningSidebarItems.ItemState.REMOVED) {
                if (items.isAllowed(item)) {
                    selectedItemsToAdd.add(item);
                }
            } else if (state == PlanningSidebarItems.ItemState.ORIGINAL || state == PlanningSidebarItems.ItemState.ADDED) {
                selectedItemsToRemove.add(item);
            }
        }
        updateButtons();
    }

    private void updateButtons() {
        addButton.setHtml(TestRunPlanningDetails.getBigButtonHtml("/cydevia/ria/images/control/tablePlus.png", context.localization().getString(
                "richtext.sidebar.panel.planning.add"), context.localization().getString("richtext.sidebar.panel.planning.toPlan", String.valueOf(selectedItemsToAdd.size()))));
        removeButton.setHtml(TestRunPlanningDetails.getBigButtonHtml("/cydevia/ria/images/control/tableMinus.png", context.localization().getString(
                "richtext.sidebar.panel.planning.remove"), context.localization().getString("richtext.sidebar.panel.planning.fromPlan", String.valueOf(selectedItemsToRemove.size()))));
        // A button is enabled only while its set holds at least one item.
        addButton.setEnabled(selectedItemsToAdd.size() > 0);
        removeButton.setEnabled(selectedItemsToRemove.size() > 0);
    }

}
