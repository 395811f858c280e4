/*
 * Builds the options grid for one visible column: width in row 0, sort direction in row 1 and sort
 * order in row 2, each with a localized label in column 0. The width input writes accepted values
 * straight into the item and toggles the apply button and the optional save-as button with the
 * input's validity. Both sort combos work on the same item. The order combo is created first
 * because the direction combo receives it. All widgets are built in the constructor, so getWidget
 * returns a finished grid.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the editor for one VisibleColumnItem in the VisibleColumnsComponent (in the customize columns dialog).
 * It contains the width option, sort direction and order 
 */
public class VisibleColumnEditor {

    // ************************CONSTANTS****************************//
    private static final String COMPONENT_CELL_STYLE = "cydevia-CustomizeColumns-FieldOptionsGrid-ComponentCell";
    private static final String LABEL_CELL_STYLE = "cydevia-CustomizeColumns-FieldOptionsGrid-LabelCell";

    // ************************INSTANCE VARIABLES****************************//
    @NotNull private final UiContext context;
    @NotNull private final VisibleColumnListBoxItem item;

    private SharedInputValidation widthInput;
    /**
     * Sized to 3 rows by 2 columns in createItemEditor; the three create methods each fill one
     * row.
     */
    private SharedGrid fieldOptionsGrid;
    private SortDirectionCombo sortDirection;
    private SortOrderCombo sortOrder;
    /**
     * Count of currently sorted items, passed unchanged with the minimal number to SortOrderCombo,
     * where together they bound the offered sort numbers.
     */
    private final int numberOfSortedItems;

    private SharedButton applyButton;
    private SharedButton saveAsButton;

    private int minimalNumberOfSortedItems;

    // ************************CONSTRUCTOR****************************//
    public VisibleColumnEditor(@NotNull UiContext context, @NotNull VisibleColumnListBoxItem item, int minimalNumberOfSortedItems, int numberOfSortedItems,
            @NotNull SharedButton applyButton, @Nullable SharedButton saveAsButton) {

        this.context = context;
        this.item = item;

        this.numberOfSortedItems = numberOfSortedItems;

        this.minimalNumberOfSortedItems = minimalNumberOfSortedItems;
        this.applyButton = applyButton;
        this.saveAsButton = saveAsButton;

        createItemEditor();
    }

    // ************************GET/SET****************************//
    @NotNull
    public SharedGrid getWidget() {
        return fieldOptionsGrid;
    }

    // ************************CREATE EDITOR****************************//
    private void createItemEditor() {
        fieldOptionsGrid = context.create().composite().grid().setStylePrimaryName("cydevia-CustomizeColumns-EditorGrid").resize(3, 2);
        createWidthOptionWithChangeListener();
        // Must run before createSortDirection, because SortDirectionCombo is handed the sortOrder
        // field, which stays null until this line runs.
        createSortOrder();
        createSortDirection();
    }

    // ************************CREATE FIELDS****************************//
    private void createWidthOptionWithChangeListener() {
        String widthText = context.localization().getString("dialog.customizeVisibleColumns.label.width") + context.localization().getString("definition.colon");
        SharedLabel label = context.create().simple().label(widthText);

        // The handler reads widthInput back through this field, which is assigned before any
        // change event can fire.
        widthInput = context.create().input()
                .inputValidation(new IntegerValueValidator(1, false))
                .setValue(new StringBuilder().append(item.getWidth()).toString())
                .setChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // parseInt runs only after the validator accepts the text, so rejected text never
                // reaches the item and the previous width is kept. Invalid text switches off both
                // buttons until a valid width is entered again.
                if (widthInput.isValueValid()) {
                    item.setWidth(Integer.parseInt(widthInput.getValue()));
                    applyButton.setEnabled(true);
                    setEnabledSaveAsButton(true);
                } else {
                    applyButton.setEnabled(false);
                    setEnabledSaveAsButton(false);
                }
            }
        });



        fieldOptionsGrid.getCell(0, 0).setWidget(label).setStylePrimaryName(LABEL_CELL_STYLE);
        fieldOptionsGrid.getCell(0, 1).setWidget(widthInput).setStylePrimaryName(COMPONENT_CELL_STYLE);
    }

    /**
     * The save-as button may be null, and in that case the call is skipped.
     */
    private void setEnabledSaveAsButton(boolean isEnabled) {
        if (saveAsButton != null) {
            saveAsButton.setEnabled(isEnabled);
        }
    }

    private void createSortDirection() {
        String sortDirectionText = context.localization().getString("dialog.customizeVisibleColumns.label.sortDirection") + context.localization().getString("definition.colon");
        SharedLabel label = context.create().simple().label(sortDirectionText);
        // Receives the same item as SortOrderCombo, so both combos read and write one shared sort
        // state.
        sortDirection = new SortDirectionCombo(context, item, sortOrder);

        fieldOptionsGrid.getCell(1, 0).setWidget(label).setStylePrimaryName(LABEL_CELL_STYLE);
        fieldOptionsGrid.getCell(1, 1).setWidget(sortDirection.getWidget()).setStylePrimaryName(COMPONENT_CELL_STYLE);
    }

    private void createSortOrder() {
        String sortOrderText = context.localization().getString("dialog.customizeVisibleColumns.label.sortOrder") + context.localization().getString("definition.colon");
        SharedLabel label = context.create().simple().label(sortOrderText);
        sortOrder = new SortOrderCombo(context, minimalNumberOfSortedItems, numberOfSortedItems, item);

        fieldOptionsGrid.getCell(2, 0).setWidget(label).setStylePrimaryName(LABEL_CELL_STYLE);
        fieldOptionsGrid.getCell(2, 1).setWidget(sortOrder.getWidget()).setStylePrimaryName(COMPONENT_CELL_STYLE);
    }
}
