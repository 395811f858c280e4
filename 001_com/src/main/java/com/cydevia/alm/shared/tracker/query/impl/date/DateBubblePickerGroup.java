/*
 * Lays out one bound of a date range as three widgets in a shared grid: a check button, an HTML
 * label and a date picker. The from group uses columns 0 and 1 and the to group columns 2 and 3,
 * with the picker one row below its label. Subclasses hold the value through setValue and
 * getValue. Picking a date passes the picker value to setValue, the check button passes null, and
 * update() refreshes all three widgets from getValue().
 */
package com.cydevia.alm.shared.tracker.query.impl.date;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.SharedDatePicker;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class DateBubblePickerGroup {

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedGrid grid;

    /**
     * Selects the grid columns, debug ids and label key for the lower bound when true and the
     * upper bound when false.
     */
    private final boolean from;

    private SharedButton checkButton;

    private SharedHtmlLabel label;

    private SharedDatePicker picker;

    /**
     * Each create method reads getValue() while this constructor runs, before any subclass fields
     * are assigned, so implementations must already work at that point.
     */
    DateBubblePickerGroup(@NotNull UiContext context, @NotNull SharedGrid grid, boolean from) {
        this.context = context;
        this.grid = grid;
        this.from = from;
        createCheckButton();
        creteLabel();
        createPicker();
    }

    protected abstract void setValue(@Nullable Date value);

    @Nullable
    protected abstract Date getValue();

    /**
     * Needs to be called after the value changes for the widgets to show it; the click and change
     * handlers here only call setValue.
     */
    protected void update() {
        updateCheckButton();
        updateLabel();
        picker.setValue(getValue());
    }

    private void createCheckButton() {
        checkButton = context.create().button().plain()
                .setIcon("/cydevia/ria/images/bubble_panel/checkmark.png")
                .setStylePrimaryName("cydevia-BubblePanel-DateBubble-CheckButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Clicking the check button clears this bound.
                        setValue(null);
                    }
                });
        checkButton.ensureDebugId(from ? "cydevia-DateBubble-from-CheckButton" : "cydevia-DateBubble-to-CheckButton");

        updateCheckButton();
        grid.getCell(0, from ? 0 : 2)
                .setWidget(checkButton)
                .setStylePrimaryName("cydevia-BubblePanel-DateBubble-CheckButtonCell");
    }

    private void updateCheckButton() {
        // Shown only while a bound is set, since its only action is clearing it.
        checkButton.setVisible(getValue() != null);

    }

    private void creteLabel() {
        label = context.create().simple().htmlLabel(null);
        label
                .setStylePrimaryName("cydevia-BubblePanel-DateBubble-Label");
        label.ensureDebugId(from ? "cydevia-DateBubble-from-Label" : "cydevia-DateBubble-to-Label");
        updateLabel();
        grid.getCell(0, from ? 1 : 3)
                .setWidget(label)
                .setStylePrimaryName("cydevia-BubblePanel-DateBubble-LabelCell");
    }

    private void updateLabel() {
        // The date is wrapped in bold tags and passed into a localized HTML template; the from and
        // to keys differ.
        String formattedDate = new StringBuilder("<b>").append(context.localization().formatDateOnly(getValue())).append("</b>").toString();
        if (from) {
            label.setHtmlLabel(context.localization().getString("bubblePanel.dateBubble.fromLabel", new String[] { formattedDate }));
        } else {
            label.setHtmlLabel(context.localization().getString("bubblePanel.dateBubble.toLabel", new String[] { formattedDate }));

        }
    }

    private void createPicker() {
        picker = context.create().input().datePicker()
                .setValue(getValue())
                .setChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Reads the picker field inside the handler, which runs only after the
                        // field has been assigned.
                        setValue(picker.getValue());
                    }
                });
        picker.ensureDebugId(from ? "cydevia-DateBubble-from-DatePicker" : "cydevia-DateBubble-to-DatePicker");
        grid.getCell(1, from ? 1 : 3)
                .setWidget(picker)
                .setStylePrimaryName("cydevia-BubblePanel-DateBubble-PickerCell");
    }

}
