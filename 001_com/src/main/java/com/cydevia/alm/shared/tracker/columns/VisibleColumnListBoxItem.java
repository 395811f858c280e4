/*
 * Wraps a VisibleColumnItem as a row of the visible-columns list box, drawn as a one-row,
 * three-cell grid holding the label, a direction icon and the order number. The sort setters store
 * the new value, tell the owning VisibleColumnsComponent the old value and redraw the matching
 * cell, but only when the value actually changes. getUiProxy must run before any redraw or editor
 * creation, because it stores the UiContext and builds the grid those steps use. Editors are built
 * on request with sorting bounds taken from the component.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VisibleColumnListBoxItem implements ListBoxItem {

    /**
     * Backing data; every getter and setter here forwards to it.
     */
    @NotNull private VisibleColumnItem item;
    private SharedGrid grid;
    /**
     * Set by getUiProxy and null before its first call. The cell setup methods and createEditor
     * depend on it.
     */
    private UiContext context;
    
    @NotNull private final VisibleColumnsComponent visibleColumnsComponent;

    public VisibleColumnListBoxItem(@NotNull String id, @NotNull String label, @NotNull VisibleColumnsComponent visibleColumnsComponent) {       
        this.item = new VisibleColumnItem(id, label);
        this.visibleColumnsComponent = visibleColumnsComponent;
    }

    public VisibleColumnListBoxItem(@NotNull VisibleColumnItem visibleItem, @NotNull VisibleColumnsComponent visibleColumnsComponent) {
        this.item = visibleItem;
        this.visibleColumnsComponent = visibleColumnsComponent;
    }

    // *************************GET/SET BASE PROPERTIES***************************//
       
    @NotNull
    public VisibleColumnListBoxItem setSortDirectionAndFireChangeHandler(@NotNull SortDirectionCombo.SortDirectionItem.SortDirection sortDirection) {
        // Checked before the item is updated, because afterwards the old and new values would
        // always compare equal.
        boolean isSortDirectionChanged = isSortDirectionChanged(sortDirection);
        SortDirectionCombo.SortDirectionItem.SortDirection oldSortDirection = item.getSortDirection();

        // The item already holds the new direction when the component is notified, so the
        // component gets the old value as the argument and the new one from the item.
        item.setSortDirection(sortDirection);  

        if(isSortDirectionChanged) {
            visibleColumnsComponent.selectedItemSortDirectionChanged(oldSortDirection);
            setupSortDirectionCell();
        }

        return this;
    }

    private boolean isSortDirectionChanged(SortDirectionCombo.SortDirectionItem.SortDirection newSortDirection) {
        if(item.getSortDirection() != newSortDirection) {
            return true;
        }

        return false;
    }

    @NotNull
    public SortDirectionCombo.SortDirectionItem.SortDirection getSortDirection() {
        return item.getSortDirection();
    }

    @NotNull
    public VisibleColumnListBoxItem setSortOrderAndFireChangeHandler(@Nullable Integer sortOrder) {
        // Example: setting order 2 when it is already 2 changes nothing and fires nothing. Setting
        // 3 when it was null notifies the component with null and redraws the order cell.
        boolean isSortOrderChanged = isSortOrderChanged(sortOrder);
        Integer oldSortOrder = item.getSortOrder();
        item.setSortOrder(sortOrder);

        if(isSortOrderChanged) {
            visibleColumnsComponent.selectedItemSortOrderChanged(oldSortOrder);
            setupSortOrderCell();
        }

        return this;
    }

    private boolean isSortOrderChanged(@Nullable Integer sortOrder) {
        // Compared through JSSharedUtil.areEqual because either side may be null, which means no
        // order.
        return !JSSharedUtil.areEqual(sortOrder, item.getSortOrder());
    }

    @Nullable
    public Integer getSortOrder() {
        return item.getSortOrder();
    }

    // *************************LISTBOX ITEM***************************//
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context is replaced on every call, but the grid is built only once. Later calls
        // return the same grid with its cells as last drawn.
        this.context = context;
        
        if (grid == null) {
            grid = context.create().composite().grid().resize(1, 3).setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem");

            setupGridCells();
        }

        return grid;
    }

    private void setupGridCells() {
        setupLabelCell();
        setupSortDirectionCell();
        setupSortOrderCell();
    }

    private void setupLabelCell() {
        // The tooltip is id, " - ", label, then buildEndOfTooltip. For example, id status with
        // label Status starts as "status - Status" followed by that suffix.
        SharedLabel label = context.create().simple().label(item.getLabel())
        .setTitle(new StringBuilder().append(item.getId()).append(" - ").append(item.getLabel()).append(item.buildEndOfTooltip()).toString());
        getLabelCell().setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-LabelCell").setWidget(label);
    }

    private SharedGridCell getLabelCell() {
        return grid.getCell(0, 0);
    }

    private void setupSortDirectionCell() {
        // For NONE neither branch runs, so the cell receives null instead of an image.
        SharedImage image = null;

        if(getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.ASCENDING) {
            image = context.create().simple().image("/cydevia/ria/images/treetable/ascending.gif");
            image.setTitle(context.localization().getString("dialog.customizeVisibleColumns.visibleListBox.item.label.ascending"));
        }

        if(getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.DESCENDING) {
            image = context.create().simple().image("/cydevia/ria/images/treetable/descending.gif");
            image.setTitle(context.localization().getString("dialog.customizeVisibleColumns.visibleListBox.item.label.descending"));
        }

        getSortDirectionCell().setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-SortDirectionCell").setWidget(image);
    }

    private void setupSortOrderCell() {
        // Without an order the label stays null and that null is what the cell receives.
        SharedLabel label = null;

        Integer sortOrder = getSortOrder();
        if (sortOrder != null) {
            label = context.create().simple().label(sortOrder.toString())
                    .setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-SortOrder-Label")
                    .setTitle(context.localization().getString("dialog.customizeVisibleColumns.visibleListBox.item.label.sortOrder"));
        }
        getSortOrderCell().setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-SortOrderCell").setWidget(label);
    }

    private SharedGridCell getSortDirectionCell() {
        return grid.getCell(0, 1);
    }

    private SharedGridCell getSortOrderCell() {
        return grid.getCell(0, 2);
    }

    // ***************************HANDLERS RELATED TO ANOTHER ELEMENTS********************//

    @NotNull
    public SharedGrid getEditor(@NotNull SharedButton applyButton, @Nullable SharedButton saveAsButton) {
        // Each call builds a new editor; nothing is cached here.
        return createEditor(applyButton, saveAsButton).getWidget();
    }

    @NotNull
    public VisibleColumnEditor createEditor(@NotNull SharedButton applyButton, @Nullable SharedButton saveAsButton) {
        // The minimal number is asked for this column's id and the sorted count is read now.
        // SortOrderCombo keeps both, so an editor works with the sort state as it was when the
        // editor was built.
        VisibleColumnEditor visibleColumnEditor = new VisibleColumnEditor(context, this, visibleColumnsComponent.getMinimalNumberOfSortedItems(this.getId()), visibleColumnsComponent.getNumberOfSortedItems(), applyButton, saveAsButton);
        return visibleColumnEditor;
    }

    // *****************************GETTERS/SETTERS************************************//
    public int getWidth() {
        return item.getWidth();
    }
    
    public VisibleColumnListBoxItem setWidth(int width) {
        item.setWidth(width);
        return this;
    }

    @NotNull
    public String getId() {
        return item.getId();
    }

    @NotNull
    public String getLabel() {
        return item.getLabel();
    }

    @NotNull
    public VisibleColumnListBoxItem addOptionalLabel(@NotNull String label) {
        item.addOptionalLabel(label);
        return this;
    }

    @NotNull
    public VisibleColumnListBoxItem addOptionalLabels(ImmutableStrictList<String> optionalLabels) {
        item.addOptionalLabels(optionalLabels);
        return this;
    }

    public ImmutableStrictList<String> getOptionalLabels() {
        return item.getOptionalLabels();
    }

    @NotNull
    public VisibleColumnListBoxItem setTooltip(@Nullable String tooltip) {
        item.setTooltip(tooltip);
        return this;
    }

    @Nullable
    public String getTooltip() {
        return item.getTooltip();
    }

    public boolean isReadOnly() {
        return item.isReadOnly();
    }

    // Read-only items cannot be edited in the customize columns dialog
    public void setReadOnly(boolean readOnly) {
        item.setReadOnly(readOnly);
    }

}
