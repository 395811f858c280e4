/*
 * Builds a three-row, one-column grid for a sidebar's field options: control buttons in row 0, an
 * editor area in row 1 and an "as table" checkbox in row 2. The constructor puts a select-column
 * hint label in the editor row only when default context is requested, then styles that row and
 * adds the checkbox, which stays hidden unless requested. Callers then place control buttons and
 * editors through fluent setters and read or change the checkbox state.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LayoutFieldOptionsGrid {
    
    @NotNull
    private final UiContext context;
    @NotNull
    private SharedGrid mainGrid;
    /**
     * Created only when withDefaultContext is true, and setEditor(null) puts it back in the editor
     * cell.
     */
    private SharedLabel selectColumnLabel;
    /**
     * Created by every constructor call, so the checkbox methods below can use it even when it is
     * hidden.
     */
    private SharedCheckbox asTableCheckbox;

    public LayoutFieldOptionsGrid(@NotNull UiContext context, boolean withDefaultContext, boolean showAsTableButton) {
        this.context = context;
        // Row order is fixed at 0 for control buttons, 1 for the editor and 2 for the as-table
        // checkbox, and the private cell getters rely on it.
        this.mainGrid = context.create().composite().grid().resize(3, 1).setStylePrimaryName("cydevia-DleFieldConfiguration-FieldOptionsGrid");
        if (withDefaultContext) {
            createSelectColumnLabelAndShow();
        }
        
        setupEditorCell();
        // The checkbox is always created and placed in its cell, and showAsTableButton only sets
        // whether it is visible.
        setupAsTableCell(showAsTableButton);
    }

    private void createSelectColumnLabelAndShow() {
        String label = context.localization().getString("dialog.customizeVisibleColumns.label.selectColumnAboveToEditProp");
        selectColumnLabel = context.create().simple().label(label);
        getEditorCell().setWidget(selectColumnLabel);
    }

    private void setupEditorCell() {
        getEditorCell().setStylePrimaryName("cydevia-DleFieldConfiguration-EditorCell");
    }

    private void setupAsTableCell(boolean showAsTableButton) {
        asTableCheckbox = context.create().button().checkbox().setLabel(context.localization().getString("dialog.selectfields.label.showFieldsAtEndAsTable"));
        asTableCheckbox.setVisible(showAsTableButton);
        getAsTableCell().setWidget(asTableCheckbox);
    }

    @NotNull
    private SharedGridCell getControlButtonsCell() {
        return mainGrid.getCell(0, 0);
    }
    
    @NotNull
    private SharedGridCell getEditorCell() {
        return mainGrid.getCell(1, 0);
    }
    
    @NotNull
    private SharedGridCell getAsTableCell() {
        return mainGrid.getCell(2, 0);
    }

    @NotNull
    public LayoutFieldOptionsGrid setControlButtons(@NotNull SharedWidget<?> controlButtons) {
        getControlButtonsCell().setWidget(controlButtons);
        return this;
    }

    @NotNull
    public LayoutFieldOptionsGrid setEditor(@Nullable SharedWidget<?> editor) {
        // Null brings back the select-column hint label, which exists only if the grid was built
        // with default context.
        if (editor == null) {
            getEditorCell().setWidget(selectColumnLabel);
        } else {
            getEditorCell().setWidget(editor);
        }
        return this;
    }

    @NotNull
    public LayoutFieldOptionsGrid setAsTableChecked(boolean checked) {
        asTableCheckbox.setValue(checked);
        return this;
    }

    /**
     * Switches the tooltip between the enabled and disabled texts. When disabling with
     * updateCheckedState true, it also unticks the box, so (false, true) leaves it disabled and
     * unchecked while (false, false) keeps the current tick.
     */
    @NotNull
    public LayoutFieldOptionsGrid setAsTableCheckboxEnabled(boolean enabled, boolean updateCheckedState) {
        asTableCheckbox.setEnabled(enabled);
        asTableCheckbox.setTitle(enabled ? context.localization().getString("dialog.selectfields.label.showFieldsAtEndAsTable.tooltip") : context.localization().getString("dialog.selectfields.label.showFieldsAtEndAsTable.disabled.tooltip"));
        if (!enabled && updateCheckedState) {
            setAsTableChecked(false);
        }
        return this;
    }
    
    /**
     * Reads the checkbox whether or not it is visible or enabled.
     */
    public boolean getAsTableValue() {
        return asTableCheckbox.getValue();
    }

    @NotNull
    public SharedGrid getWidget() {
        return mainGrid;
    }

}
