/*
 * Manages the ordered list of visible table columns in a column-customization dialog and turns it
 * into table configuration. The constructor wraps each incoming column in a list box item, builds
 * the list box and gives its up/down buttons to the field options grid. Selecting an item shows
 * its editor in the grid and enables the apply and save-as buttons. List changes and sort-order
 * edits renumber the sorted columns to 1..n. Both save methods fill a SaveConfigurationRequest,
 * which the universal service persists; on the server its persist method clears and rewrites
 * either the default or a named user table configuration.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.VisibleColumn;
import com.cydevia.alm.shared.api.config.internal.VisibleSortedColumn;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class VisibleColumnsComponent {

    @NotNull
    private final UiContext context;
    /**
     * Assigned once by createVisibleListBox during construction; every other method reads its
     * items, so the constructor must build it before anything else uses the component.
     */
    private SharedListBox<VisibleColumnListBoxItem> visibleListBox;
    @NotNull
    private final FieldOptionsGrid fieldOptionsGrid;
    @NotNull
    private SharedButton applyButton;
    private SharedButton saveAsButton;
    /**
     * Column ids consulted only by getMinimalNumberOfSortedItems, where their sort orders set a
     * lower bound.
     */
    private List<String> disabledColumns;

    /**
     * Pairs a sort order with its list box item so sorted columns can be ordered with
     * Collections.sort. compareTo compares only the Integer orders, so items with equal orders
     * compare as 0 and keep their list order, because the sort is stable.
     */
    private static class SortedVisibleColumnItem implements Comparable<SortedVisibleColumnItem> {
        @SuppressWarnings("unqualified-field-access")
        @NotNull
        public final Integer sortOrder;

        @SuppressWarnings("unqualified-field-access")
        @NotNull
        public final VisibleColumnListBoxItem visibleColumnItem;

        @SuppressWarnings("unqualified-field-access")
        public SortedVisibleColumnItem(@NotNull Integer sortOrder, @NotNull VisibleColumnListBoxItem visibleColumnItem) {
            this.sortOrder = sortOrder;
            this.visibleColumnItem = visibleColumnItem;
        }

        @Override
        public int compareTo(SortedVisibleColumnItem o) {
            return sortOrder.compareTo(o.sortOrder);
        }
    }

    @SuppressWarnings("unqualified-field-access")
    public VisibleColumnsComponent(@NotNull UiContext context, @NotNull FieldOptionsGrid fieldOptionsGrid, @NotNull StrictListImpl<VisibleColumnItem> visibleItems, List<String> disabledColumns, @NotNull SharedButton applyButton, @Nullable SharedButton saveAsButton) {
        this.context = context;
        this.fieldOptionsGrid = fieldOptionsGrid;
        this.applyButton = applyButton;
        this.saveAsButton = saveAsButton;
        this.disabledColumns = disabledColumns;

        // Order matters: the items must exist before the list box is filled, and the list box must
        // exist before the up/down buttons are bound to it.
        StrictListImpl<VisibleColumnListBoxItem> listBoxItems = createListBoxItems(visibleItems);
        createVisibleListBox(listBoxItems);
        createVisibleListBoxControlButtons();
    }

    @SuppressWarnings("unqualified-field-access")
    private StrictListImpl<VisibleColumnListBoxItem> createListBoxItems(StrictListImpl<VisibleColumnItem> visibleItems) {
        StrictListImpl<VisibleColumnListBoxItem> listBoxItems = new StrictListImpl<>();
        for (VisibleColumnItem visibleColumnItem : visibleItems) {
            // Each wrapped item receives this component, so the item is tied to this component's
            // list box.
            listBoxItems.add(new VisibleColumnListBoxItem(visibleColumnItem, this));
        }
        return listBoxItems;
    }

    @SuppressWarnings("unqualified-field-access")
    private void createVisibleListBox(StrictListImpl<VisibleColumnListBoxItem> items) {
        visibleListBox = context.create().listBox().plain();
        visibleListBox.setEnabledKeyItemMovement(true) //
                .setItems(items) //
                .ensureDebugId("cydevia-CustomizeColumns-VisibleListBoxID") //
                .addSelectionListener(new SharedListBox.SelectionListener() {

                    @Override
                    public void selectionChanged() {
                        // The selected item is null when nothing is selected;
                        // loadAndShowOrHideItemEditor then clears the editor.
                        loadAndShowOrHideItemEditor(visibleListBox.getSelectedItem());
                    }
                }) //
                .addChangeHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Runs on any list change, including removal of an item, so gaps left by a
                        // removed sorted column are closed.
                        checkAndUpdateListBoxItems();
                    }
                });
        visibleListBox.addStyleName("cydevia-CustomizeColumns-VisibleListBox");

    }

    @SuppressWarnings("unqualified-field-access")
    private void createVisibleListBoxControlButtons() {
        fieldOptionsGrid.setControlButtons(context.create().listBox().plainUpDownButtons(visibleListBox));
    }

    @SuppressWarnings("unqualified-field-access")
    private void loadAndShowOrHideItemEditor(VisibleColumnListBoxItem item) {
        // The buttons are enabled on every selection change, including a change to no selection.
        applyButton.setEnabled(true);
        if (saveAsButton != null) {
            saveAsButton.setEnabled(true);
        }
        if (item != null) {
            fieldOptionsGrid.setEditor(item.getEditor(applyButton, saveAsButton));
        } else {
            fieldOptionsGrid.setEditor(null);
        }
    }

    private void checkAndUpdateListBoxItems() {
        // Example: sorted orders 1, 2, 3. Removing the item with order 2 leaves count 2 and
        // maximum 3, so the rest are renumbered to 1 and 2. Removing the item with order 3 leaves
        // count 2 and maximum 2, and nothing is renumbered.
        if (wasRemovedNotLastSortedItem()) {
            StrictListImpl<SortedVisibleColumnItem> unsortedSortingItems = getUnsortedSortingItems(null);
            ArrayList<SortedVisibleColumnItem> sortedItems = sortItems(unsortedSortingItems);
            updateItemsAndItsUI(sortedItems);
        }
    }

    /**
     * Compares the count of sorted items with the largest sort order among them; these differ
     * whenever the orders are no longer exactly 1..n. An empty list gives 0 and 0 and returns
     * false.
     */
    private boolean wasRemovedNotLastSortedItem() {
        int numberOfSortedItems = getNumberOfSortedItems();
        int lastSortOrderNumber = 0;
        for (VisibleColumnListBoxItem item : visibleListBox.getItems()) {
            if (isSortedItem(item)) {
                if (item.getSortOrder() > lastSortOrderNumber) {
                    lastSortOrderNumber = item.getSortOrder();
                }
            }
        }
        if (numberOfSortedItems != lastSortOrderNumber) {
            return true;
        }
        return false;
    }

    protected void selectedItemSortDirectionChanged(@NotNull SortDirectionCombo.SortDirectionItem.SortDirection oldSortDirection) {
        // Intentionally left blank
    }

    @SuppressWarnings("unqualified-field-access")
    protected void selectedItemSortOrderChanged(@Nullable Integer oldSortOrder) {
        VisibleColumnListBoxItem selectedItem = visibleListBox.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        // A column that had no order and now has one is left unchanged. Renumbering runs when an
        // existing order was changed or cleared, or when both the old and new orders are null.
        if (oldSortOrder == null && selectedItem.getSortOrder() != null) {
            return;
        }
        StrictListImpl<SortedVisibleColumnItem> unsortedSortingItems = getUnsortedSortingItems(oldSortOrder);
        ArrayList<SortedVisibleColumnItem> sortedItems = sortItems(unsortedSortingItems);
        // A column whose direction became NONE was left out of the list above, so it is not moved.
        // The renumbering below closes the gap it left.
        if (isSortedItem(selectedItem)) {
            moveSelectedItem(oldSortOrder, sortedItems);
        }
        updateItemsAndItsUI(sortedItems);
        loadAndShowOrHideItemEditor(selectedItem);
    }

    @SuppressWarnings("unqualified-field-access")
    private StrictListImpl<SortedVisibleColumnItem> getUnsortedSortingItems(Integer oldSortOrder) {
        StrictListImpl<SortedVisibleColumnItem> unsortedSortingItems = new StrictListImpl<SortedVisibleColumnItem>();
        for (VisibleColumnListBoxItem item : visibleListBox.getItems()) {
            if (item.getSortDirection() == SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
                continue;
            }
            // The selected item is placed under its old order, so after sorting its index is old
            // order minus 1, which moveSelectedItem relies on.
            if (item == visibleListBox.getSelectedItem() && oldSortOrder != null) {
                unsortedSortingItems.add(new SortedVisibleColumnItem(oldSortOrder, item));
                continue;
            }
            // notNull expects every item with a direction other than NONE to carry a sort order.
            unsortedSortingItems.add(new SortedVisibleColumnItem(ObjectUtils.notNull(item.getSortOrder()), item));
        }
        return unsortedSortingItems;
    }

    private ArrayList<SortedVisibleColumnItem> sortItems(StrictListImpl<SortedVisibleColumnItem> unsortedSortingItems) {
        ArrayList<SortedVisibleColumnItem> sortedItems = unsortedSortingItems.toArrayList();
        Collections.sort(sortedItems);
        return sortedItems;
    }

    private void moveSelectedItem(Integer oldSortOrderOfSelectedItem, ArrayList<SortedVisibleColumnItem> sortedItems) {
        // Assumes the orders are contiguous from 1. A new order larger than the list size makes
        // add throw IndexOutOfBoundsException.
        SortedVisibleColumnItem removedItem = sortedItems.remove(oldSortOrderOfSelectedItem - 1);
        sortedItems.add(ObjectUtils.notNull(removedItem.visibleColumnItem.getSortOrder()) - 1, removedItem);
    }

    private void updateItemsAndItsUI(ArrayList<SortedVisibleColumnItem> sortedItems) {
        // Assigns 1..n in list order. Each setter also fires the item's change handler.
        for (int i = 1; i <= sortedItems.size(); i++) {
            sortedItems.get(i - 1).visibleColumnItem.setSortOrderAndFireChangeHandler(i);
        }
    }

    public VisibleColumnListBoxItem createVisibleColumnItem(@NotNull String id, @NotNull String label) {
        return new VisibleColumnListBoxItem(id, label, this);
    }

    /**
     * Same as createVisibleColumnItem, except that the new item is marked read-only.
     */
    public VisibleColumnListBoxItem createReadOnlyVisibleColumnItem(@NotNull String id, @NotNull String label) {
        VisibleColumnListBoxItem boxItem = new VisibleColumnListBoxItem(id, label, this);
        boxItem.setReadOnly(true);
        return boxItem;
    }

    public SharedListBox<VisibleColumnListBoxItem> getListBox() {
        return visibleListBox;
    }

    public VisibleColumnsComponent addItem(@NotNull VisibleColumnListBoxItem item) {
        visibleListBox.addItem(item);
        return this;
    }

    public VisibleColumnsComponent setSelectedItem(@NotNull VisibleColumnListBoxItem item) {
        visibleListBox.setSelectedItem(item);
        return this;
    }

    /**
     * Writes to the scope's shared table configuration rather than to a named user configuration.
     */
    public void saveVisibleColumnsInDefaultConfig(@NotNull SharedRpcAwarePanel rpcPanel, @NotNull Scope scope, @NotNull Runnable callback) {
        SaveConfigurationRequest saveRequest = new SaveConfigurationRequest();
        saveRequest.isUserConfiguration = false;
        saveRequest.scope = scope;
        saveVisibleColumnsConfig(rpcPanel, callback, saveRequest);
    }

    @SuppressWarnings("unqualified-field-access")
    private void saveVisibleColumnsConfig(@NotNull final SharedRpcAwarePanel rpcPanel, @NotNull final Runnable callback, @NotNull SaveConfigurationRequest saveRequest) {
        // Every visible column is saved with its width in list box order. Sorted columns are also
        // collected and ordered by sort order, so the sort list follows the 1..n numbering and not
        // the display order.
        StrictListImpl<VisibleColumn> items = new StrictListImpl<>();
        StrictListImpl<SortedVisibleColumnItem> unsortedItems = new StrictListImpl<>();
        for (VisibleColumnListBoxItem listboxItem : visibleListBox.getItems()) {
            VisibleColumn column;
            column = new VisibleColumn(listboxItem.getId(), listboxItem.getWidth());
            items.add(column);
            if (isSortedItem(listboxItem)) {
                unsortedItems.add(new SortedVisibleColumnItem(ObjectUtils.notNull(listboxItem.getSortOrder()), listboxItem));
            }
        }
        List<SortedVisibleColumnItem> sortedItems = unsortedItems.toArrayList();
        Collections.sort(sortedItems);

        saveRequest.items = items;
        saveRequest.sortedItems = new StrictListImpl<>();
        for (SortedVisibleColumnItem item : sortedItems) {
            saveRequest.sortedItems.add(new VisibleSortedColumn(item.visibleColumnItem.getId(), convertSortDirectionToBoolean(item.visibleColumnItem.getSortDirection())));
        }
        // The caller's Runnable is run from the RPC callback's callback method, which receives the
        // persisted request. rpcPanel is passed to RPCExtendedCallback with a null first argument
        // and false.
        context.service().universalService().persist(saveRequest, new RPCExtendedCallback<SaveConfigurationRequest>(null, rpcPanel, false) {
            @Override
            public void callback(SaveConfigurationRequest saveConfigurationRequest) {
                callback.run();
            }
        });
    }

    public void saveVisibleColumnsInUserConfig(@NotNull SharedRpcAwarePanel rpcPanel, @NotNull Scope scope, @NotNull String configName, @NotNull Runnable callback) {
        SaveConfigurationRequest saveRequest = new SaveConfigurationRequest();
        saveRequest.isUserConfiguration = true;
        saveRequest.configName = configName;
        saveRequest.scope = scope;
        saveVisibleColumnsConfig(rpcPanel, callback, saveRequest);
    }

    /**
     * Maps ASCENDING to true and DESCENDING to false. NONE throws, so callers pass only sorted
     * columns.
     */
    private Boolean convertSortDirectionToBoolean(@NotNull SortDirectionCombo.SortDirectionItem.SortDirection direction) {
        if (direction == SortDirectionCombo.SortDirectionItem.SortDirection.ASCENDING) {
            return true;
        }
        if (direction == SortDirectionCombo.SortDirectionItem.SortDirection.DESCENDING) {
            return false;
        }
        throw new IllegalArgumentException("Sort direction has to be SortDirection.ASCENDING or DESCENDING"); //NON-NLS
    }

    protected int getNumberOfSortedItems() {
        int numberOfSortedItems = 0;
        for (VisibleColumnListBoxItem visibleColumn : visibleListBox.getItems()) {
            if (isSortedItem(visibleColumn)) {
                numberOfSortedItems++;
            }
        }
        return numberOfSortedItems;
    }

    @SuppressWarnings("unqualified-field-access")
    public int getMinimalNumberOfSortedItems(String columnId) {
        int result = 1;
        for (VisibleColumnListBoxItem visibleColumn : visibleListBox.getItems()) {
            Integer sortOrder = visibleColumn.getSortOrder();
            if (sortOrder != null && disabledColumns.contains(visibleColumn.getId()) && !columnId.equals(visibleColumn.getId())) {
                int limit = sortOrder + 1;
                if (limit > result) {
                    result = limit;
                }
            }
        }
        return result;
    }

    /**
     * A column counts as sorted exactly when its direction is not NONE; its sort order is not
     * checked.
     */
    private static boolean isSortedItem(VisibleColumnListBoxItem visibleColumn) {
        if (visibleColumn.getSortDirection() != SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
            return true;
        }
        return false;
    }

    /**
     * Fills the callback's public fields with plain and sorted columns, built the same way as for
     * saving.
     */
    public void initializeApplyCallback(@NotNull CustomizeColumnsDialog.ApplyCallback applyCallback) {
        applyCallback.columns = getVisibleColumns();
        applyCallback.sortedColumns = getVisibleSortedColumns();
    }

    private ImmutableStrictList<VisibleColumn> getVisibleColumns() {
        StrictListImpl<VisibleColumn> convertedColumns = new StrictListImpl<>();
        for (VisibleColumnListBoxItem visibleColumn : visibleListBox.getItems()) {
            convertedColumns.add(new VisibleColumn(visibleColumn.getId(), visibleColumn.getWidth()));
        }
        return convertedColumns.toImmutable();
    }

    /**
     * Same ordering as the save path: only sorted columns, ordered by sort order and not by list
     * position.
     */
    private ImmutableStrictList<VisibleSortedColumn> getVisibleSortedColumns() {
        StrictListImpl<SortedVisibleColumnItem> convertedColumns = new StrictListImpl<>();
        for (VisibleColumnListBoxItem visibleColumn : visibleListBox.getItems()) {
            if (visibleColumn.getSortDirection() != SortDirectionCombo.SortDirectionItem.SortDirection.NONE) {
                convertedColumns.add(new SortedVisibleColumnItem(ObjectUtils.notNull(visibleColumn.getSortOrder()), visibleColumn));
            }
        }
        List<SortedVisibleColumnItem> sortedItems = convertedColumns.toArrayList();
        Collections.sort(sortedItems);
        StrictListImpl<VisibleSortedColumn> result = new StrictListImpl<>();
        for (SortedVisibleColumnItem item : sortedItems) {
            result.add(new VisibleSortedColumn(item.visibleColumnItem.getId(), convertSortDirectionToBoolean(item.visibleColumnItem.getSortDirection())));
        }
        return result.toImmutable();
    }

    /**
     * Ids are compared after trimming. Returns null when no item matches; if several match, the
     * first in list order is returned.
     */
    public VisibleColumnListBoxItem findItemById(@NotNull String fieldId) {
        for (VisibleColumnListBoxItem item : visibleListBox.getItems()) {
            if (StringUtils.areEqualTrimmed(item.getId(), fieldId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Carries the column data to the server. persist is marked GwtIncompatible, so that part runs
     * only outside GWT client code.
     */
    protected static class SaveConfigurationRequest implements CanBePersistedOnServer {
        public Scope scope;
        public String configName;
        public StrictListImpl<VisibleColumn> items;
        public StrictListImpl<VisibleSortedColumn> sortedItems;
        public Boolean isUserConfiguration;

        @SuppressWarnings("unqualified-field-access")
        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            TableConfigurationUpdater tableConfiguration;
            // isUserConfiguration is unboxed here; both save methods always set it. A user
            // configuration is looked up by scope and configName, and the default one by scope
            // only.
            if (isUserConfiguration) {
                tableConfiguration = transaction.updateUserConfiguration(null).workitems().tableConfigurations(scope).tableConfiguration(configName);
            } else {
                tableConfiguration = transaction.updateConfiguration(scope).workitems().tableConfiguration();
            }

            // We always delete old configuration.

            tableConfiguration.clear();

            // Columns are added before the sort columns, each in the order the client built them,
            // and the configuration is written only by the final save call.
            for (VisibleColumn item : items) {
                tableConfiguration.addColumn(item.id, item.width);
            }
            for (VisibleSortedColumn item : sortedItems) {
                tableConfiguration.addSortColumn(item.id, item.ascending);
            }
            tableConfiguration.save();
        }
    }

}
