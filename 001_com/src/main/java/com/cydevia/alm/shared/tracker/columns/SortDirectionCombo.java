/*
 * Offers a combo for choosing a column's sort direction: none, ascending or descending. The
 * constructor builds the three items into a map keyed by direction, then selects the one matching
 * the list-box item's current direction. For an editable item, each user selection writes the new
 * direction back to the item and then asks the linked `SortOrderCombo` to refresh. For a read-only
 * item, the combo is disabled and no change handler is attached.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortDirectionCombo {

    /**
     * Combo entry pairing a localized label and an optional icon with one `SortDirection`; it has
     * no tooltip.
     */
    public static class SortDirectionItem implements SharedItem {

        public static enum SortDirection {
            ASCENDING, DESCENDING, NONE
        }

        private String icon;
        private final String label;
        private final SortDirection sortOrder;

        public SortDirectionItem(String label, SortDirection sortOrder) {
            this.label = label;
            this.sortOrder = sortOrder;
        }

        @NotNull
        public SortDirectionItem setIcon(@Nullable String icon) {
            this.icon = icon;
            return this;
        }

        @NotNull
        public SortDirection getSortDirection() {
            return this.sortOrder;
        }

        @NotNull
        @Override
        public String getIcon() {
            return this.icon;
        }

        @Override
        @NotNull
        public String getLabel() {
            return this.label;
        }

        @Nullable
        @Override
        public String getTooltip() {
            return null;
        }
    }

    public static final String COMBO_ID = "SORT_DIRECTION_COMBO_ID";
    private SharedCombo<SortDirectionItem> combo;
    /**
     * Maps each direction to its single combo item; `setSortDirection` uses it to find the item to
     * select.
     */
    @NotNull
    private StrictMap<SortDirectionItem.SortDirection, SortDirectionItem> items = new StrictMapImpl<SortDirectionCombo.SortDirectionItem.SortDirection, SortDirectionCombo.SortDirectionItem>();
    @NotNull
    private UiContext context;
    @NotNull
    private final VisibleColumnListBoxItem item;
    @NotNull
    private final SortOrderCombo sortOrderCombo;

    /**
     * Items must exist before the initial selection, which the order of these two calls ensures.
     * Selecting here happens before any user change, and for a read-only item no handler is
     * attached at all.
     */
    public SortDirectionCombo(@NotNull UiContext context, @NotNull VisibleColumnListBoxItem item, @NotNull SortOrderCombo sortOrderCombo) {
        this.context = context;
        this.item = item;
        this.sortOrderCombo = sortOrderCombo;
        createComboWithChangeHandler();
        setSortDirection(item.getSortDirection());
    }

    private void createComboWithChangeHandler() {
        // Empty selection is prohibited, so `getSelectedItem` in the change handler always returns
        // one of the three items.
        this.combo = (SharedCombo<SortDirectionCombo.SortDirectionItem>) this.context.create().input().combo()
                .emptySelectionIsProhibited()
                .ensureDebugId(COMBO_ID);
        this.combo.setItems(createComboItems());
        if (item.isReadOnly()) {
            this.combo.setEnabled(false);
        } else {
            this.combo.addSelectionChangedHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The item is updated first, so the sort-order combo refreshes only after the
                    // new direction is stored.
                    updateSortDirection();
                    updateSortOrder();
                }
            });
        }
    }

    private void updateSortDirection() {
        SortDirectionItem.SortDirection sortDirection = this.combo.getSelectedItem().getSortDirection();
        this.item.setSortDirectionAndFireChangeHandler(sortDirection);
    }

    private void updateSortOrder() {
        sortOrderCombo.updateComboStateAndItem();
    }

    /**
     * Looks up the prebuilt item for the direction and selects it in the combo.
     */
    private void setSortDirection(SortDirectionItem.SortDirection sortOrder) {
        this.combo.select(this.items.get(sortOrder));
    }

    public SharedWidget<?> getWidget() {
        return this.combo;
    }

    /**
     * Creates one item per direction, each with its localized label and icon, and stores them in
     * the map. The combo's list is built from the map's values, so its order follows the map's
     * value order.
     */
    private ImmutableStrictList<SortDirectionCombo.SortDirectionItem> createComboItems() {
        String noneText = context.localization().getString("dialog.customizeVisibleColumns.label.sortDirection.none");
        items.put(SortDirectionItem.SortDirection.NONE, (new SortDirectionItem(noneText, SortDirectionItem.SortDirection.NONE)).setIcon("/cydevia/ria/images/blank.gif"));

        String ascendingText = context.localization().getString("dialog.customizeVisibleColumns.label.sortDirection.ascending");
        items.put(SortDirectionItem.SortDirection.ASCENDING, (new SortDirectionItem(ascendingText, SortDirectionItem.SortDirection.ASCENDING)).setIcon("/cydevia/ria/images/treetable/ascending.gif"));

        String descendingText = context.localization().getString("dialog.customizeVisibleColumns.label.sortDirection.descending");
        items.put(SortDirectionItem.SortDirection.DESCENDING, (new SortDirectionItem(descendingText, SortDirectionItem.SortDirection.DESCENDING)).setIcon("/cydevia/ria/images/treetable/descending.gif"));

        return new ImmutableStrictList<SortDirectionCombo.SortDirectionItem>(this.items.values());
    }
}
