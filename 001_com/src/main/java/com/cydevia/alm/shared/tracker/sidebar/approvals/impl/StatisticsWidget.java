/*
 * Renders a grid of labelled rows, each listing items as inline labels and showing at most three
 * until the row's more button expands it to all. A row with a reset callback also gets a reset
 * button. Rows must be set before getUiProxy, which sizes and fills the grid from the row list at
 * that moment. setRows afterwards only refills rows that already have panels. Row panels, more
 * buttons and reset buttons are kept in hash maps keyed by the row object, so rows are matched by
 * their equals and hashCode.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatisticsWidget {

    @NotNull
    public static final String ENTRY_PAGE_DETAILS_STYLE =
            "cydevia-dle-SignaturesEntryPoint-StatisticsWidget-detailsPanel";
    @NotNull
    public static final String DETAILS_STYLE = "cydevia-StatisticsWidget-detailsPanel";
    @NotNull
    public static final String DETAILS_CELL_STYLE = "cydevia-StatisticsWidget-detailsCell";
    @NotNull
    public static final String DETAILS_LABEL_STYLE = "cydevia-StatisticsWidget-detailsLabel";
    @NotNull
    public static final String DETAILS_NAMES_STYLE = "cydevia-StatisticsWidget-detailsNames";
    @NotNull
    private static final String DETAILS_NAMES_EMPTY_STYLE = "cydevia-StatisticsWidget-detailsNames-empty";
    @NotNull
    public static final String MORE_BUTTON_STYLE = "cydevia-StatisticsWidget-detailsMoreButton";

    /**
     * Text and optional tooltip of one listed item; createItemWidget reads the fields directly.
     */
    public static class StatisticsItem {

        @NotNull
        private final String label;
        @Nullable
        private final String tooltip;

        public StatisticsItem(@NotNull String label,
                @Nullable String tooltip) {
            super();

            this.label = label;
            this.tooltip = tooltip;
        }

    }

    /**
     * getMoreItemsLabel receives the number of hidden items, and a non-null reset callback adds a
     * reset button in column 2.
     */
    public interface StatisticsRow {
        @NotNull
        String getLabel();

        @Nullable
        String getColor();

        @NotNull
        List<StatisticsItem> getItems();

        @NotNull
        String getNoItemsLabel();

        @NotNull
        String getMoreItemsLabel(int count);

        @Nullable
        Runnable getResetCallback();

        @Nullable
        String getResetTooltip();
    }

    /**
     * Number of items a row shows before its more button appears.
     */
    private static final int MAX_USERS = 3;
    private SharedWidget<?> container;
    @NotNull
    private Map<StatisticsRow, SharedCompositePanel> rowPanels = new HashMap<StatisticsRow, SharedCompositePanel>();
    @NotNull
    private Map<StatisticsRow, SharedButton> moreButtons = new HashMap<StatisticsRow, SharedButton>();
    @NotNull
    private Map<StatisticsRow, SharedButton> resetButtons = new HashMap<StatisticsRow, SharedButton>();
    @NotNull
    private List<StatisticsRow> rows = new ArrayList<StatisticsRow>();
    /**
     * Set on the first getUiProxy call and used by every widget builder afterwards.
     */
    private transient UiContext context;

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull String styleName) {
        // fillContent runs on every call, so requesting the proxy again collapses each row back to
        // MAX_USERS items.
        if (container == null) {
            this.context = context;
            container = createStatisticsPanel(styleName);
        }
        fillContent();
        return container;
    }

    /**
     * Copies the given list; refresh does nothing before getUiProxy has built the container.
     */
    public void setRows(@NotNull List<StatisticsRow> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        refresh();
    }

    @NotNull
    private SharedWidget<?> createStatisticsPanel(@NotNull String styleName) {
        SharedSimplePanel parentPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-StatisticsWidget-detailsParentPanel");
        
        // The grid gets one line per row present now, so rows added later through setRows get no
        // panel and are skipped by fillRow.
        SharedGrid detailsGrid = context.create().composite().grid().resize(rows.size(), 3).setStylePrimaryName(styleName);

        for (int i = 0; i < rows.size(); i++) {
            StatisticsRow row = rows.get(i);
            addRow(detailsGrid, row, i);
        }
        parentPanel.setContent(detailsGrid);

        SharedSimplePanel containerPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-StatisticsWidget-detailsContainerPanel");
        containerPanel.setContent(parentPanel);
        return containerPanel;
    }

    private void addRow(@NotNull SharedGrid detailsGrid, @NotNull final StatisticsRow row, int rowIndex) {
        SharedGridCell statusCell = detailsGrid.getCell(rowIndex, 0);
        statusCell.setVerticalAlignment().top();

        // Row label followed by the localized colon text.
        String labelText = new StringBuilder(String.valueOf(row.getLabel())).append(context.localization().getString("definition.colon")).toString();
        SharedLabel label = context.create().simple().label(labelText).setStylePrimaryName(DETAILS_LABEL_STYLE);
        label.setColor(row.getColor());
        statusCell.setWidget(label);

        final SharedCompositePanel panel = context.create().composite().flowPanel().setStylePrimaryName(DETAILS_CELL_STYLE);
        rowPanels.put(row, panel);
        panel.ensureDebugId("status-" + rowIndex);

        SharedButton moreButton = context.create().button().inline();
        moreButtons.put(row, moreButton);
        // Hidden until fillRow finds more items than it shows; fillRow appends it again on every
        // fill because removeAll clears the panel.
        moreButton.setVisible(false);
        moreButton.setStylePrimaryName(MORE_BUTTON_STYLE).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Shows every item; stopping propagation keeps the click from reaching enclosing
                // handlers.
                fillRow(row, Integer.MAX_VALUE);
                if (event != null) {
                    event.stopPropagation();
                }
            }
        });

        SharedGridCell namesCell = detailsGrid.getCell(rowIndex, 1).setStylePrimaryName(DETAILS_CELL_STYLE);
        namesCell.setWidget(panel);

        if (row.getResetCallback() != null) {
            prepareResetButtons(detailsGrid, row, rowIndex);
        }
    }

    private void prepareResetButtons(@NotNull SharedGrid detailsGrid, @NotNull final StatisticsRow row, int rowIndex) {
        SharedGridCell resetCell = detailsGrid.getCell(rowIndex, 2);
        resetCell.setStylePrimaryName("cydevia-StatisticsWidget-detailsResetCell");
        
        final SharedButton resetButton = context.create().button().plain().setStylePrimaryName("cydevia-StatisticsWidget-detailsResetButton");
        String resetButtonTooltip = row.getResetTooltip();
        if (resetButtonTooltip != null) {
            resetButton.setTitle(resetButtonTooltip);
        }
        resetButton.setIcon("/cydevia/ria/images/actions/reset.png");
        resetButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Clicks are ignored while the button is disabled.
                if (resetButton.isEnabled()) {
                    reset(row);
                }
            }
        });
        resetButtons.put(row, resetButton);
        resetCell.setWidget(resetButton);
    }

    /**
     * Reads the callback again at click time, so a row that now returns null does nothing.
     */
    private void reset(@NotNull StatisticsRow row) {
        Runnable resetCallback = row.getResetCallback();
        if (resetCallback != null) {
            resetCallback.run();
        }
    }

    /**
     * Rebuilds the row's panel from scratch. For example, with 5 items and count 3, it shows 3
     * items and a more label for 2; with Integer.MAX_VALUE, count drops to 5 and the button hides.
     */
    private void fillRow(@NotNull StatisticsRow row, int count) {
        SharedCompositePanel panel = rowPanels.get(row);
        if (panel == null) {
            return;
        }
        panel.removeAll();

        List<StatisticsItem> items = row.getItems();
        int size = items.size();
        // An empty row shows its no-items text; the more button then stays hidden because 0 is not
        // greater than a positive count.
        if (size == 0) {
            panel.add(createNoItemsWidget(row.getNoItemsLabel()));
        } else {
            // Clamps the requested count to the item count so the loop never reads past the list.
            count = Math.min(count, size);
            for (int i = 0, n = count - 1; i <= n; i++) {
                panel.add(createItemWidget(items.get(i)));
            }
        }

        SharedButton moreButton = moreButtons.get(row);
        if (size > count) {
            moreButton.setLabel(row.getMoreItemsLabel(size - count));
            moreButton.setVisible(true);
        } else {
            moreButton.setVisible(false);
        }
        panel.add(moreButton);
    }

    private void update() {
        fillContent();
    }

    public void refresh() {
        if (container != null) {
            update();
        }
    }

    /**
     * Collapses every row to MAX_USERS items.
     */
    protected void fillContent() {
        for (StatisticsRow row : rows) {
            fillRow(row, MAX_USERS);
        }
    }

    @NotNull
    private SharedLabel createNoItemsWidget(@NotNull String noItemsLabel) {
        return context.create().simple().labelInline(noItemsLabel).addStyleName(DETAILS_NAMES_EMPTY_STYLE);
    }

    @NotNull
    private SharedLabel createItemWidget(@NotNull StatisticsItem item) {
        return context.create().simple().labelInline(item.label).setTitle(item.tooltip).addStyleName(DETAILS_NAMES_STYLE);
    }

}
