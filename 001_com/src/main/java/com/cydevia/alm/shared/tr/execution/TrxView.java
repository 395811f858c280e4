/*
 * Lays out the execution screen. A dock panel holds the toolbar at the north with a fixed size of
 * 47, and a split panel in the center. The split panel holds the records table at the north and
 * the record form in the center. The table is added with size 0; after attach, a deferred task
 * sizes or hides it according to the toolbar's toggle flag. When the user drags the splitter, the
 * table's height is stored as a percentage in uiData, and showTable later restores it, clamped
 * between 5 and 95 with a default of 25.
 */
package com.cydevia.alm.shared.tr.execution;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxView implements IsSerializable {

    /**
     * Key for the table height in uiData. The value is a whole percentage of the split panel's
     * height.
     */
    @NotNull public static final String UI_DATA_TEST_RECORDS_TABLE_SIZE = "tre.testRecordsTable.size";

    @NotNull private TrxModel model;
    @NotNull private UiContext context;

    @NotNull private final SharedDockLayoutPanel mainPanel;
    @NotNull private SharedSplitLayoutPanel splitPanel;
    /**
     * Despite its name, this holds the table's widget, not its model. It is the widget that gets
     * resized.
     */
    @NotNull private SharedWidget<?> tableModel;

    // ================================================== LIFECYCLE (WIDGETS) ===

    public TrxView(@NotNull TrxModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;

        // ---------- Main Panel
        mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-trx-MainDockPanel");

        mainPanel.addNorth(model.toolbarModel().getUiProxy(context), 47);

        // ---------- Split Panel with Test Records Table and Test Record's Content
        splitPanel = createSplitPanel();
        mainPanel.setCenter(splitPanel);

        tableModel = model.tableModel().getUiProxy(context);
        // Added with size 0, so the table stays collapsed until onAttached applies the real size.
        splitPanel.addNorth(tableModel, 0);
        splitPanel.setCenter(model.formModel().getUiProxy(context));

        // Sizing waits for attach because calculateTableSize relies on splitPanel.getOffsetHeight,
        // which reflects a laid-out panel only once it is in the page.
        splitPanel.addAttachListener(new SharedAttachEventHandler() {

            @Override
            public void onDetach() {
            }

            @Override
            public void onAttach() {
                onAttached();
            }
        });
    }

    protected void onAttached() {
        // Deferred so showTable runs after the attach handling finishes. It reads the toolbar's
        // current flag at that moment.
        context.browserProxy().createTask(new Runnable() {

            @Override
            public void run() {
                showTable(model.toolbarModel().isTableToggled());
            }

        }).scheduleDeferred();
    }

    @NotNull
    private SharedSplitLayoutPanel createSplitPanel() {
        SharedSplitLayoutPanel panel = context.create().composite().splitLayoutPanel(4)
                .setStylePrimaryName("cydevia-trx-SplitPanel");
        // Every splitter drag saves the new table height.
        panel.setResizeListener(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                saveTableSize();
            }
        });

        return panel;
    }

    // ========================================= GETTERS/ACCESSORS (CLIENT) ===

    @NotNull
    SharedWidget<?> getWidget() {
        return mainPanel;
    }

    private void saveTableSize() {
        // Saves only while the table is shown. When hidden, its size is 0 and must not overwrite
        // the stored value.
        if (model.toolbarModel().isTableToggled()) {
            int size = splitPanel.getOffsetHeight();
            int tableAbsoluteSize = tableModel.getOffsetHeight();
            // The percentage is truncated, not rounded. A table of 200 in an 800 split gives 25;
            // 199 gives 24.875, which becomes 24.
            int tablePercentageSize = (int) ((double) tableAbsoluteSize / (double) size * 100);

            // Zero is never stored. A 0 split height with a 0 table height divides to NaN, which
            // casts to 0 and is skipped here.
            if (tablePercentageSize > 0) {
                context.uiData().setInt(UI_DATA_TEST_RECORDS_TABLE_SIZE, tablePercentageSize);
            }
        }
    }

    private double calculateTableSize() {
        // With no stored value the default is 25. A stored 2 becomes 5 and a stored 120 becomes
        // 95. With 25 and a split height of 600, the result is 150.
        Integer tablePercentageSize = context.uiData().getValue(UI_DATA_TEST_RECORDS_TABLE_SIZE);
        if (tablePercentageSize == null) {
            tablePercentageSize = 25;
        }

        if (tablePercentageSize.intValue() < 5) {
            tablePercentageSize = 5;
        }
        if (tablePercentageSize.intValue() > 95) {
            tablePercentageSize = 95;
        }

        return ((double) tablePercentageSize.intValue()) / 100.0 * splitPanel.getOffsetHeight();
    }

    /**
     * Showing sizes the table from the stored percentage and drops the "disabled" dependent style.
     * Hiding sets size 0 and adds that style.
     */
    public void showTable(boolean show) {
        if (show) {
            splitPanel.setWidgetSize(tableModel, calculateTableSize());
            splitPanel.removeStyleDependentName("disabled");

        } else {
            splitPanel.setWidgetSize(tableModel, 0);
            splitPanel.addStyleDependentName("disabled");
        }
    }
}
