/*
 * Shows three figures for a plan in the sidebar: item count, planned amount and unplanned amount.
 * Each figure is a baseline taken once from the plan plus the pending deltas kept by
 * PlanningSidebarItems. initialize takes the baseline, getUiProxy builds the one-row grid on first
 * call, and update recomputes the labels. update does nothing until the view exists. The view is
 * transient, so a deserialized copy builds its own on first getUiProxy.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.portal.shared.Duration;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class PlanningSidebarStatistics implements HasUiProxy, IsSerializable, Serializable {
    
    public static final String GRID_DEBUG_ID = "cydevia-planning-sidebar-statistics-grid-debug-id";
    
    public static final String NUMBER_FORMAT = "0.##";
    
    /**
     * Shared with the caller; countDelta and plannedDelta are read from it on every update, so
     * changes made there show after the next update call.
     */
    private PlanningSidebarItems items;
    private int originalCount;
    /**
     * Baselines from initialize; without that call they stay 0 and the figures show only the
     * deltas.
     */
    private float originalPlanned;
    private float originalRemaining;
    private boolean areValuesInHours;
    
    private transient View view;
    
    PlanningSidebarStatistics(@NotNull PlanningSidebarItems items) {
        super();
        this.items = items;
    }
    
    // not for use: serialization support
    @SuppressWarnings("unused")
    private PlanningSidebarStatistics() {
    }
    
    public void initialize(@NotNull Plan plan) {
        originalCount = plan.items().resolvable().size();
        PlanStatistics planStatistics = plan.statistics();
        originalPlanned = planStatistics.planned();
        Float capacity = plan.fields().capacity().get();
        // A missing capacity counts as 0, so the unplanned figure becomes minus the planned one:
        // planned 8 with no capacity gives -8, and with capacity 20 it gives 12.
        originalRemaining = capacity != null ? capacity : 0;
        originalRemaining -= originalPlanned;
        // Decides whether format shows durations or plain numbers.
        areValuesInHours = plan.utils().areValuesInHours();
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built once and reused, so a later call with a different context still returns the grid
        // made with the first one.
        if (view == null) {
            view = new View(context);
        }
        return view.grid;
    }
    
    public void update() {
        if (view != null) {
            view.update();
        }
    }
    
    private class View {
        
        @NotNull
        private final UiContext context;
        
        @NotNull
        final SharedGrid grid;
        
        @NotNull
        private final SharedLabel countWidget;
        
        @NotNull
        private final SharedLabel plannedWidget;
        
        @NotNull
        private final SharedLabel remainingWidget;
        
        public View(@NotNull UiContext context) {
            super();
            this.context = context;
            // One row with three columns, one per figure, in the order count, planned, unplanned.
            grid = context.create().composite().grid().resize(1, 3).ensureDebugId(GRID_DEBUG_ID).setStylePrimaryName("cydevia-PlanningSidebar-statistics");
            countWidget = addStatisticsPart(0, context.localization().getString("richtext.sidebar.panel.planning.items"));
            plannedWidget = addStatisticsPart(1, context.localization().getString("richtext.sidebar.panel.planning.planned"));
            remainingWidget = addStatisticsPart(2, context.localization().getString("richtext.sidebar.panel.planning.unplanned"));
            // Runs last because it writes to all three labels, which must be assigned first.
            update();
        }
        
        @NotNull
        private SharedLabel addStatisticsPart(int column, @NotNull String label) {
            SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-PlanningSidebar-statistics-part");
            SharedGridCell cell = grid.getCell(0, column);
            cell.setWidget(panel).setHorizontalAlignment().center();
            // Only columns 1 and 2 get the separator style, so there is none before the first
            // figure.
            if (column > 0) {
                cell.addStyleName("cydevia-PlanningSidebar-statistics-separator");
            }
            
            // Starts empty; update writes the value into it.
            SharedLabel number = context.create().simple().label("").setStylePrimaryName("cydevia-PlanningSidebar-statistics-number");
            panel.add(number);
            panel.add(context.create().simple().label(label).setStylePrimaryName("cydevia-PlanningSidebar-statistics-label"));
            return number;
        }
        
        private void update() {
            // For example, 5 items in the plan and a countDelta of -2 show 3.
            int itemsCount = originalCount + items.countDelta();
            countWidget.setLabel("" + itemsCount);
            
            float planned = originalPlanned;
            float unplanned = originalRemaining;
            float delta = items.plannedDelta();
            // Planned amount moves out of the unplanned figure: originalPlanned 8,
            // originalRemaining 12 and delta 3 give 11 planned and 9 unplanned.
            planned += delta;
            unplanned -= delta;
            
            plannedWidget.setLabel(format(planned));
            remainingWidget.setLabel(format(unplanned));
        }
        
        @NotNull
        private String format(float number) {
            if (areValuesInHours) {
                // Rounded to whole hours first, so 2.6 becomes 3. An empty duration label is shown
                // as "0" so the cell is never blank.
                String result = Duration.fromHours(Math.round(number)).getLabel();
                return result.isEmpty() ? "0" : result;
            } else {
                // The pattern keeps at most two decimals and drops trailing zeros, so 2.456 shows
                // as 2.46 and 3.0 as 3.
                return context.localization().formatNumber(number, NUMBER_FORMAT);
            }
        }
        
    }
    
}
