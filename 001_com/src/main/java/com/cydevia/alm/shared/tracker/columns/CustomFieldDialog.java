/*
 * Adds a field to the visible columns by id. If the available list has a matching item, that item
 * is moved over with its label, tooltip and extra labels. Otherwise a new column is made that uses
 * the id as its label. The dialog also reports whether an id is already visible, and can mark the
 * columns it adds as read-only.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class CustomFieldDialog extends CustomFieldDialogBase {

    @NotNull
    private VisibleColumnsComponent visibleColumnsComponent;

    @NotNull
    private AvailableColumnsComponent availableColumnsComponent;

    /**
     * Applies only to columns added after it is set; existing columns keep their state.
     */
    private boolean readOnlyItems = false;

    public CustomFieldDialog(@NotNull UiContext context, @NotNull VisibleColumnsComponent visibleColumnsComponent,
            @NotNull AvailableColumnsComponent availableColumnsComponent) {
        super(context);
        this.visibleColumnsComponent = visibleColumnsComponent;
        this.availableColumnsComponent = availableColumnsComponent;
    }

    @Override
    protected void addCustomFieldToVisibleColumnsImpl(@NotNull String fieldId) {
        // Looks the id up in the available list box, so that list box must already be built.
        AvailableColumnsComponent.AvailableColumnListBoxItem availableItem = availableColumnsComponent.findItemById(fieldId);

        VisibleColumnListBoxItem newVisibleColumn;
        if (availableItem != null) {
            availableColumnsComponent.removeFromListBox(availableItem);
            // Copying the tooltip and optional labels keeps the moved column's tooltip the same as
            // it was in the available list.
            newVisibleColumn = visibleColumnsComponent
                    .createVisibleColumnItem(availableItem.getId(), availableItem.getLabel())
                    .setTooltip(availableItem.getTooltip()).addOptionalLabels(availableItem.getOptionalLabels());
        } else {
            // An id with no matching available field gets itself as its label, e.g. "myField"
            // shows as "myField".
            newVisibleColumn = visibleColumnsComponent.createVisibleColumnItem(fieldId, fieldId);
        }
        newVisibleColumn.setReadOnly(readOnlyItems);
        visibleColumnsComponent.addItem(newVisibleColumn);
        // The new column is selected right after it is added.
        visibleColumnsComponent.setSelectedItem(newVisibleColumn);
    }

    @Override
    protected boolean checkIfFieldIdInVisibleColumns(@NotNull String fieldId) {
        if (visibleColumnsComponent.findItemById(fieldId) != null) {
            return true;
        }
        return false;
    }

    public void setReadOnlyItems(boolean readOnlyItems) {
        this.readOnlyItems = readOnlyItems;
    }

}
