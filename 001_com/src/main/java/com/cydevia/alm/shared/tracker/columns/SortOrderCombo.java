/*
 * Offers the numbers a visible column can take as its sort position, and keeps that choice in step
 * with the column's VisibleColumnListBoxItem. The constructor stores the bounds and builds the
 * numbered entries into a map. For a read-only item it then disables the combo. Otherwise it syncs
 * the selection and attaches a handler that writes each new selection back through
 * setSortOrderAndFireChangeHandler. updateComboStateAndItem re-syncs the combo after the item's
 * direction changes, and a direction of NONE always clears the order and disables the combo.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combobox that allows to set the sort order. Contains values that are in range of possible sort orders.
 */
public class SortOrderCombo {
    public final static String COMBO_ID = "SORT_ORDER_COMBO_ID";

    private SharedCombo<SortOrderItem> combo;

    /**
     * Keyed by sort number in insertion order, so values() lists the numbers ascending and index 0
     * holds minimalNumberOfSortedItems. setupDefaultSortOrder and updateComboState look numbers up
     * here.
     */
    @NotNull private Map<Integer, SortOrderItem> items = new LinkedHashMap<Integer, SortOrderItem>();
    @NotNull private final UiContext context;
    private int numberOfSortedItems;
    @NotNull private final VisibleColumnListBoxItem item;
    private int minimalNumberOfSortedItems;

    /**
     * Create combobox of sort order numbers. If the item has no sort order yet, the maximum value is the count of
     * sorted items + 1, otherwise it is the count of sorted items.
     * 
     * @param minimalNumberOfSortedItems - first value offered in the combo.
     * @param numberOfSortedItems - number of currently sorted items.
     */
    public SortOrderCombo(@NotNull UiContext context, int minimalNumberOfSortedItems, int numberOfSortedItems, @NotNull VisibleColumnListBoxItem item) {
        this.context = context;

        this.minimalNumberOfSortedItems = minimalNumberOfSortedItems;

        this.numberOfSortedItems = numberOfSortedItems;
        this.item = item;

        createComboWithHandlerAndItems();
    }

    // **********************************CREATE METHODS*******************************//
    private void createComboWithHandlerAndItems() {
        // Empty selection is prohibited, so the combo keeps some entry selected even while it is
        // disabled.
        combo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(COMBO_ID);

        combo.setItems(createSortOrderItems());

        // A read-only item gets a disabled combo showing the first number and no selection
        // handler, so nothing chosen here is written to the item.
        if (item.isReadOnly()) {
            setEnabled(false);
        } else {
            // The sync runs before the handler is attached, so the initial selection cannot reach
            // updateItem and fire a change on the item during construction.
            updateComboState();

            combo.addSelectionChangedHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    updateItem();
                }
            });
        }
    }

    private void updateItem() {
        // With no direction the column keeps no order, whichever number is selected.
        if (item.getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
            item.setSortOrderAndFireChangeHandler(null);
        } else {
            item.setSortOrderAndFireChangeHandler(combo.getSelectedItem().getSortOrderNumber());
        }
    }

    private int getNextSortOrderNumber() {
        return numberOfSortedItems + 1;
    }

    // **********************************CREATE ITEMS*********************************//
    @NotNull
    private ImmutableStrictList<SortOrderItem> createSortOrderItems() {
        int maxSortOrderNumber;

        // 1. Create comboItems
        if (item.getSortOrder() != null) {
            // Example: minimal 1 and three sorted items. If the item already has an order the
            // entries are 1..3. If not, they run 1..4 so the item can take the place after the
            // others. If minimal exceeds the maximum, the loop adds nothing.
            maxSortOrderNumber = numberOfSortedItems;
        } else {
            maxSortOrderNumber = getNextSortOrderNumber();
        }

        for (int itemOrderNumber = minimalNumberOfSortedItems; itemOrderNumber <= maxSortOrderNumber; itemOrderNumber++) {
            SortOrderItem element = new SortOrderItem(itemOrderNumber);
            items.put(itemOrderNumber, element);
        }

        // 2. Return items
        return new ImmutableStrictList<SortOrderItem>(items.values());
    }

    // **********************************SET METHODS*******************************//
    @NotNull
    public SharedWidget<?> getWidget() {
        return combo;
    }

    @NotNull
    private SortOrderCombo setEnabled(boolean isEnabled) {
        combo.setEnabled(isEnabled);

        if (!isEnabled) {
            // Disabling falls back to the first entry, so a disabled combo does not keep showing
            // an earlier choice.
            combo.selectByIndex(0);
        }

        return this;
    }

    /**
     * Called when the item's direction may have changed. NONE clears the order, and a direction
     * with no order yet gets a default. Only after that does the combo's enabled state and
     * selection follow the item.
     */
    @NotNull
    public SortOrderCombo updateComboStateAndItem() {
        if (item.getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
            item.setSortOrderAndFireChangeHandler(null);
        } else if (item.getSortOrder() == null) {
            setupDefaultSortOrder();
        }

        updateComboState();

        return this;
    }

    private void setupDefaultSortOrder() {
        int nextSortOrderNumber = getNextSortOrderNumber();
        // Uses numberOfSortedItems + 1 when the list offers it, which happens when the list was
        // built while the item had no order; otherwise it uses numberOfSortedItems. Example: with
        // 3 sorted items, a list of 1..4 gives 4 and a list of 1..3 gives 3.
        item.setSortOrderAndFireChangeHandler(items.containsKey(nextSortOrderNumber) ? nextSortOrderNumber : numberOfSortedItems);
    }

    private void updateComboState() {
        if (item.getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
            setEnabled(false);
        } else {
            setEnabled(true);

            Integer sortOrder = item.getSortOrder();

            if (sortOrder != null) {
                // Selects the entry whose map key equals the item's current order.
                combo.select(items.get(sortOrder));
            } else {
                combo.selectByIndex(0);
            }
        }
    }

    // **********************************INNER CLASS*******************************//
    protected static class SortOrderItem implements SharedItem {
        private final int sortOrderNumber;

        public SortOrderItem(int sortOrder) {
            this.sortOrderNumber = sortOrder;
        }

        public int getSortOrderNumber() {
            return sortOrderNumber;
        }

        @Override
        @Nullable
        public String getIcon() {
            return null;
        }

        @Override
        @NotNull
        public String getLabel() {
            return Integer.toString(sortOrderNumber);
        }

        @Override
        @Nullable
        public String getTooltip() {
            return null;
        }
    }
}
