/*
 * Turns a custom field id entered by the user into a visible column. If the id matches an
 * available field, that item is taken out of the available list, and its id, label, tooltip and
 * optional labels are copied to the new visible item. Otherwise the id doubles as the label. The
 * new item is then added and selected. checkIfFieldIdInVisibleColumns reports whether the id is
 * already among the visible fields.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.columns.CustomFieldDialogBase;

import org.jetbrains.annotations.NotNull;

public class CustomFieldDialog extends CustomFieldDialogBase {

    @NotNull
    private VisibleFieldsComponent visibleFieldsComponent;

    @NotNull
    private AvailableFieldsComponent availableFieldsComponent;

    public CustomFieldDialog(@NotNull UiContext context, @NotNull VisibleFieldsComponent visibleColumnsComponent, @NotNull AvailableFieldsComponent availableColumnsComponent) {
        super(context);
        visibleFieldsComponent = visibleColumnsComponent;
        availableFieldsComponent = availableColumnsComponent;
    }

    @Override
    protected void addCustomFieldToVisibleColumnsImpl(@NotNull String fieldId) {
        AvailableFieldsComponent.FieldListBoxItem availableItem = availableFieldsComponent.findItemById(fieldId);
        final VisibleFieldListBoxItem newVisibleColumn;
        if (availableItem != null) {
            // Removing the available item first keeps the same field from being listed on both
            // sides.
            availableFieldsComponent.removeFromListBox(availableItem);
            newVisibleColumn = visibleFieldsComponent.createVisibleFieldsItem(availableItem.getId(),
                    availableItem.getLabel());
            newVisibleColumn.setTooltip(availableItem.getTooltip());
            newVisibleColumn.addOptionalLabels(availableItem.getOptionalLabels());
        } else {
            // With no available match, an id such as "myField" is created with "myField" as both
            // id and label, and without tooltip or optional labels.
            newVisibleColumn = visibleFieldsComponent.createVisibleFieldsItem(fieldId, fieldId);
        }
        visibleFieldsComponent.addItem(newVisibleColumn);
        // Selecting the new item after adding it leaves it as the current selection in the visible
        // list.
        visibleFieldsComponent.setSelectedItem(newVisibleColumn);
    }

    @Override
    protected boolean checkIfFieldIdInVisibleColumns(@NotNull String fieldId) {
        if (visibleFieldsComponent.findItemById(fieldId) != null) {
            return true;
        }
        return false;
    }
}
