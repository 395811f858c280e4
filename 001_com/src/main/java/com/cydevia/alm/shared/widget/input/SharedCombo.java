/*
 * Implements a drop-down selection widget. A focus panel wraps a one-row grid whose first cell
 * shows the selected item or the prompt and whose second cell holds the arrow button. Clicking the
 * grid or pressing the down arrow opens a popup that holds a search field above a list box.
 * setItems stores the items and wraps up to a configured cap of them as list box entries, adding a
 * message entry that counts the entries left out. The search field's viewer re-filters the items
 * by label text and refills the list box. A click or Enter on an entry goes through
 * propagateSelection and selectItem, which update selectedItem and the displayed cell and then
 * fire the selection handlers.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.item.HasSharedItems;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedCombo<E extends SharedItem> extends SharedDelegateWidget<SharedCombo, SharedCombo> implements HasSharedItems<E,SharedCombo< E>> , CanBeEnabled<SharedCombo< E>> , SharedWidget<SharedCombo> {

    /**
     * Row count passed to listBox.layout when the popup opens, and the threshold for the filter:
     * the search field is shown only when there are more than 8 items (for example, 9 items show
     * it and 8 do not).
     */
    public final static int maxVisibleItems = 8;

    private static final String disabledSelectedStyle="cydevia-Combo-SelectedItemPanel-Disabled";

    private static final String disabledComboStyle="cydevia-Combo-disabled";


    /**
     * Wraps either a combo item or a bare label (the prompt and the suppressed-items message) as a
     * list box entry; the label text is read once, at construction.
     */
    private static class MyItem<T extends SharedItem> implements ListBoxItem {

        @Nullable
        private final T comboItem;

        @NotNull
        private final String label;

        private final boolean withoutIcons;

        public MyItem(@NotNull final T comboItem, boolean withoutIcons) {
            this.comboItem = comboItem;
            this.withoutIcons = withoutIcons;
            this.label = comboItem.getLabel();
        }


        /**
         * Label-only entry: getComboItem returns null, so committing such an entry through
         * propagateSelection deselects.
         */
        public MyItem(@NotNull final String label, boolean withoutIcons) {
            this.label = label;
            this.withoutIcons = withoutIcons;
            this.comboItem = null;
        }


        /**
         * Built on the first getUiProxy call and reused afterwards; column 0 holds the icon and
         * column 1 the label.
         */
        private SharedGrid itemGrid;

        @NotNull
        private SharedGridCell getLabelCell() {
            return itemGrid.getCell(0, 1);
        }

        @NotNull
        private SharedGridCell getIconCell() {
            return itemGrid.getCell(0, 0);
        }

        @NotNull
        @Override
        public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
            if (itemGrid == null) {
                itemGrid = context.create().composite().grid().resize(1, 2)
                        .setStylePrimaryName("cydevia-Combo-ListBox-Item")
                        .setTitle(comboItem == null ? label : comboItem.getTooltip());

                // The icon is null when icons are suppressed or there is no item; a blank icon
                // string also ends up in the branch that clears the icon cell.
                final String icon = (withoutIcons || comboItem == null) ? null : comboItem.getIcon();
                if ((icon != null) && (!StringUtils.isEmptyTrimmed(icon))) {
                    this.getIconCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Icon").setWidget(context.create().simple().image(icon));
                } else {
                    this.getIconCell().setWidget(null);
                }
                // Only a null icon allows HTML rendering, so a Renderable item shown without icons
                // is rendered as HTML. A blank label falls through both branches and leaves the
                // label cell empty.
                if (icon == null && comboItem instanceof Renderable) {
                    final String html = RenderableUtil.render(context, (Renderable) comboItem).gwt();
                    this.getLabelCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Label")
                            .setWidget(context.create().simple().htmlLabel(html.toString()));
                } else if (!StringUtils.isEmptyTrimmed(label)) {
                    this.getLabelCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Label")
                            .setWidget(context.create().simple().label(label));
                }
            }

            return itemGrid;
        }

        @Nullable
        public T getComboItem() {
            return comboItem;
        }
    }

    @NotNull
    private final UiContext context;

    /**
     * disabledForNoItems is set only by setItems with an empty list, and only when the combo was
     * enabled or already auto-disabled. setEnabled resets it.
     */
    private boolean enabled = true;

    private boolean disabledForNoItems;

    private boolean withoutIcons;

    /**
     * When non-null, no selection is allowed and the prompt text is shown in the selected cell.
     * When null, select(null) throws and setItems selects the first item.
     */
    private MyItem<E> prompt;

    @NotNull
    private final StrictListImpl<Runnable> beforeOpenHandlers = new StrictListImpl<>();

    @NotNull
    private final StrictListImpl<SharedEventHandler> selectionChangeHandlers = new StrictListImpl<>();

    @Nullable
    private E selectedItem;

    /**
     * Stays null until setItems is called; getItems substitutes an empty list in the meantime.
     */
    private ReadOnlyStrictList<E> items;

    private SharedGrid grid;

    private SharedFocusPanel focus;

    private SharedButton button;

    private SharedPopupPanel popupPanel;

    @NotNull
    private final SharedSearchComponent filter;

    @NotNull
    private FilterWrapper viewer;

    private SharedListBox<MyItem<E>> listBox;

    /**
     * Set whenever the list box contents are replaced; open checks it to lay out the list and show
     * the popup a second time.
     */
    private boolean needsLayout;

    /**
     * Holds the most recently built message entry. Selection checks compare against it by
     * identity, so a click or Enter on it moves focus to the search field instead of selecting.
     */
    @Nullable
    private MyItem<E> messageItem;

    private boolean neverShowFilter;

    private boolean focusOnClose = true;

    /**
     * Keeps the items that pass every registered filter, in their original order, and hands the
     * result to initializeItemsInListBox.
     */
    private class FilterWrapper implements SharedViewer<E> {

        @NotNull
        private final StrictListImpl<SharedViewerFilter<E>> filters = new StrictListImpl<>();

        @Override
        public void addFilter(@NotNull final SharedViewerFilter<E> filter) {
            filters.add(filter);
        }

        @Override
        public void removeFilter(@NotNull final SharedViewerFilter<E> filter) {
            filters.remove(filter);
        }

        @Override
        public void filter() {
            final StrictList<E> filteredItems = new StrictListImpl<>();
            for (final E item : getItems()) {
                boolean select = true;
                for (SharedViewerFilter<E> filter : filters) {
                    if (!filter.select(item)) {
                        select = false;
                        break;
                    }
                }
                if (select) {
                    filteredItems.add(item);
                }
                // Stops once the cap is reached. For example, with a cap of 50 and 200 matches,
                // the loop ends at the 50th match, and the later suppressed count is 200 - 50 =
                // 150.
                if (filteredItems.size() >= getMaxRenderedItemsInCombo()) {
                    break;
                }
            }
            initializeItemsInListBox((ReadOnlyStrictList<? extends E>) filteredItems.toImmutable());
        }

    }

    /**
     * The order matters: createGrid places the grid into the focus panel, createButton puts the
     * button into a grid cell, and createDropDown registers the grid as an auto-hide partner, so
     * each step needs the one before it.
     */
    protected SharedCombo(@NotNull UiContext context) {
        this.context = context;

        filter = context.create().input().search();

        viewer = new FilterWrapper();

        createFocusPanel();

        createGrid();
        createButton();
        createDropDown();

        // layout grid
        grid.getOffsetWidth();
    }

    private void createGrid() {
        // A click on either cell toggles the popup.
        grid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-Combo-Grid").addCellClickHandler(new SharedGridCellEventHandler() {
            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                if (isOpened()) {
                    close();
                } else {
                    openWithHighlight();
                }
            }
        });

        getSelectedItemCell().setStylePrimaryName("cydevia-Combo-SelectedItemPanel");

        getButtonCell().setStylePrimaryName("cydevia-Combo-DropDownButtonPanel");

        focus.setContent(grid);
    }

    private void createFocusPanel() {
        focus = context.create().composite().focusPanel();
        focus.setStylePrimaryName("cydevia-Combo");
        // The down arrow's default action is blocked on key down, and the popup opens on key up.
        focus.addKeyDownHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                if (event != null && event.isKey().down()) {
                    event.preventDefault();
                }
            }
        });

        focus.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                if (event != null && event.isKey().down()) {
                    event.preventDefault();
                    openWithHighlight();
                }
            }
        });
    }

    private void createButton() {
        button = context.create().button().tableBased().setIcon("/cydevia/ria/images/combo_box_arrow_small.png")
                .setStylePrimaryName("cydevia-Combo-DropDownButton");
        getButtonCell().setWidget(button);
    }

    @NotNull
    private SharedGridCell getButtonCell() {
        return grid.getCell(0, 1);
    }

    private void createDropDown() {
        popupPanel = context.create().composite().popupPanel().setStylePrimaryName("cydevia-Combo-DropDownPanel");
        createListBox();
        initializeFilter();

        SharedCompositePanel flowPanel;
        (flowPanel = context.create().composite().flowPanel()).add(filter);
        flowPanel.add(createListBoxFocusPanel());
        popupPanel.setContent(flowPanel);
        popupPanel.addAutoHidePartner(grid);

    }

    @NotNull
    private SharedFocusPanel createListBoxFocusPanel() {
        final SharedFocusPanel focusPanel = context.create().composite().focusPanel()
                .setStylePrimaryName("cydevia-Combo-DropDownPanel-FocusPanel");
        focusPanel.addKeyDownHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Enter on the message entry sends focus back to the search field; on any other
                // entry it commits the list box selection and closes the popup.
                if (event != null && event.isKey().enter()) {
                    if (isMessageItemSelected()) {
                        filter.setFocus();
                        return;
                    }

                    propagateSelection();
                    close();
                }

            }
        });
        focusPanel.setContent(listBox);
        return focusPanel;
    }

    /**
     * When no message entry exists and nothing is selected, both sides are null, so this also
     * returns true.
     */
    private boolean isMessageItemSelected() {
        if (listBox.getSelectedItem() == messageItem) {
            return true;
        }
        return false;
    }

    private void createListBox() {
        listBox = (SharedListBox<MyItem<E>>) context.create().listBox().forPopup().setStylePrimaryName("cydevia-Combo-ListBox");
        listBox.addItemClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                if (isMessageItemSelected()) {
                    filter.setFocus();
                    return;
                }

                propagateSelection();
                close();
            }

        });
        listBox.setSelectedItem(null);
    }

    private void initializeFilter() {
        filter.setStylePrimaryName("cydevia-Combo-Filter");

        filter.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // The down arrow moves focus into the list box; after a 100 ms timeout, the first
                // entry is selected if there is one.
                if (event != null && event.isKey().down()) {
                    event.preventDefault();
                    listBox.setFocus(true);
                    context.browserProxy().scheduleTimeout(100, new Runnable() {
                        @Override
                        public void run() {
                            if (listBox.getItems().size() > 0) {
                                listBox.setSelectedItem(listBox.getItemByIndex(0));
                            }
                        }
                    });
                }
            }
        });
        filter.registerViewer(viewer);
        viewer.addFilter(new SharedViewerFilter<E>() {
            @Override
            public boolean select(@NotNull E item) {
                // Case-insensitive substring match on the label; empty filter text matches every
                // item.
                return item.getLabel().toLowerCase().contains(filter.getValue().toLowerCase());
            }
        });

    }

    @NotNull
    @Override
    protected SharedWidget<?> getDelegate() {
        return focus;
    }

    @NotNull
    @Override
    public SharedCombo< E> setItems(@NotNull ReadOnlyStrictList<? extends E> items) {
        this.items = new ImmutableStrictList<>(items);

        // The list box is refilled with the full list, which replaces any earlier filtered
        // contents.
        initializeItemsInListBox(items);
        // An empty list disables the combo and clears the selection. A later call with items
        // re-enables it, unless it was disabled before or setEnabled was called in between.
        if (!items.isEmpty() && disabledForNoItems) {
            setEnabled(true);
        }
        if (items.isEmpty()) {
            // Trace: an enabled combo given an empty list gives wasEnabled = true;
            // setEnabled(false) clears the flag, which is then set back to true. A combo the
            // caller had already disabled gives false on both, so it stays disabled.
            boolean wasEnabled = enabled || disabledForNoItems;
            setEnabled(false);
            disabledForNoItems = wasEnabled;
            selectItem(null);
        } else if (prompt == null) {
            selectByIndex(0);
        } else {
            selectItem(null);
        }

        updateFilterVisibility();

        return this;
    }

    /**
     * Example: 300 items with a cap of 100 leaves 100 entries, so 200 are suppressed and a message
     * entry showing 200 is appended. This happens only while the filter text is blank; a truncated
     * filtered result gets no message.
     */
    private void initializeItemsInListBox(@NotNull ReadOnlyStrictList<? extends E> items) {
        final StrictListImpl<MyItem<E>> myItems = createMyItems(items);

        final int suppressedItems = getItems().size() - items.size();
        if (suppressedItems > 0 && StringUtils.isEmptyTrimmed(filter.getValue())) {
            final String label = context.localization().getString("definition.useFilter2", new String[] { String.valueOf(suppressedItems) });
            messageItem = new MyItem<E>(label, withoutIcons);
            myItems.add(messageItem);
        }

        listBox.setItems(myItems);
        needsLayout = true;
    }

    public boolean containsItem(@NotNull E item) {
        return getItems().contains(item);
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<E> getItems() {
        return items != null ? items : ImmutableStrictList.EMPTY;
    }

    /**
     * Clears the filter text first. An in-range index returns true; an out-of-range index throws
     * instead of returning false.
     */
    public boolean selectByIndex(final int index) {
        filter.clear();
        if (index >= 0 && index < items.size()) {
            selectItem(items.get(index));
            return true;
        }
        throw new IndexOutOfBoundsException("Index = " + index + ", number of items = " + items.size());
    }

    /**
     * Null is accepted only when a prompt is set.
     */
    public void select(@Nullable final E item) {
        filter.clear();
        if (prompt == null && item == null) {
            throw new IllegalArgumentException("Deselecting of item is prohibited.");
        }
        selectItem(item);
    }

    /**
     * Shows the prompt label, or an empty string without a prompt, every time it runs. Handlers
     * fire only when an item was actually selected.
     */
    private void deSelect() {
        final MyItem prompt = new MyItem<E>(getPromptLabelSafety(), withoutIcons);
        getSelectedItemCell().setWidget(prompt.getUiProxy(context));
        if (selectedItem != null) {
            selectedItem = null;
            listBox.setSelectedItem(null);
            fireSelectionChangedHandlers();
        }
    }

    @NotNull
    private String getPromptLabelSafety() {
        return prompt == null ? "" : prompt.label;
    }

    /**
     * Reselecting an equal item does nothing and fires no event. Otherwise the item is replaced by
     * the equal instance from the items, which throws if none exists. The list box selection
     * becomes null when the item is not among the rendered entries.
     */
    private void selectItem(@Nullable E item) {
        if (item == null) {
            deSelect();
            return;
        } else {
            if (item.equals(selectedItem)) {
                return;
            }
            item = findEqualFromItems(item);
        }
        final MyItem<E> myItem = new MyItem<E>(item, withoutIcons);
        getSelectedItemCell().setWidget(myItem.getUiProxy(context));
        selectedItem = item;
        listBox.setSelectedItem(findMyItem(item));
        fireSelectionChangedHandlers();
    }

    /**
     * Matching uses indexOf and so relies on the item's equals.
     */
    @NotNull
    private E findEqualFromItems(@NotNull final E item) {
        final ReadOnlyStrictList<E> items = getItems();
        final int index = items.indexOf(item);
        if (index < 0) {
            throw new IllegalArgumentException("This item is not contained in the items");
        }
        return items.get(index);
    }

    @NotNull
    private SharedGridCell getSelectedItemCell() {
        return grid.getCell(0, 0);
    }

    @Nullable
    public E getSelectedItem() {
        return selectedItem;
    }

    @NotNull
    public SharedCombo< E> addSelectionChangedHandler(@NotNull final SharedEventHandler handler) {
        selectionChangeHandlers.add(handler);
        return this;
    }

    /**
     * Handlers run in the order they were added and receive a null event.
     */
    private void fireSelectionChangedHandlers() {
        for (SharedEventHandler handler : selectionChangeHandlers) {
            handler.handle(null);
        }
    }

    @NotNull
    public SharedCombo< E> addBeforeOpenHandler(@NotNull Runnable handler) {
        beforeOpenHandlers.add(handler);
        return this;
    }

    private void fireBeforeOpenHandlers() {
        for (final Runnable handler : beforeOpenHandlers) {
            handler.run();
        }
    }

    /**
     * Does nothing when the popup is already open or the combo is disabled. Before-open handlers
     * run before the filter is reset and the list is rebuilt.
     */
    public void open() {

        if (isOpened() || !isEnabled()) {
            return;
        }

        fireBeforeOpenHandlers();

        // empty... showing all values
        if (!filter.clear()) {
            viewer.filter();
        }

        // The popup is at least as wide as the combo. When the contents have changed, the list is
        // laid out to 8 rows and the popup is shown again relative to the combo.
        final int width = focus.getOffsetWidth();
        popupPanel.setStyleProperty("minWidth", width + "px");
        popupPanel.showRelativeTo(focus);
        if (needsLayout) {
            listBox.layout(maxVisibleItems);
            popupPanel.showRelativeTo(focus);
        }
        // Focus goes to the search field when it is visible, and to the list box otherwise.
        if (updateFilterVisibility()) {
            filter.setFocus();
        } else {
            listBox.setFocus(true);
        }
        listBox.scrollIntoSelected();
    }

    private boolean updateFilterVisibility() {
        // Counts all items, not the filtered entries.
        boolean visible = (!neverShowFilter) && (getItems().size() > maxVisibleItems);
        filter.setVisible(visible);
        return visible;
    }

    /**
     * Acts only while the popup is open. Focus returns to the combo unless neverFocusOnClose was
     * called.
     */
    public void close() {
        if (isOpened()) {
            popupPanel.hide();
            if (focusOnClose) {
                focus.setFocus(true);
            }
        }
    }

    public boolean isOpened() {
        if (popupPanel == null || !popupPanel.isShown()) {
            return false;
        }
        return true;
    }

    @Override
    @NotNull
    public SharedCombo< E> setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Any explicit call cancels the automatic re-enable that setItems would otherwise perform.
        this.disabledForNoItems = false;
        button.setEnabled(enabled);
        if (enabled) {
            focus.removeStyleName(disabledComboStyle);
            getSelectedItemCell().removeStyleName(disabledSelectedStyle);
        } else {
            focus.addStyleName(disabledComboStyle);
            getSelectedItemCell().addStyleName(disabledSelectedStyle);
        }
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    
    @NotNull
    private StrictListImpl<MyItem<E>> createMyItems(@NotNull ReadOnlyStrictList<? extends E> items) {
        final StrictListImpl<MyItem<E>> list = new StrictListImpl<MyItem<E>>();
        // Wraps the first min(size, cap) items; the rest are not rendered.
        final int numberOfItems = Math.min(items.size(), getMaxRenderedItemsInCombo());
        
        for (int i = 0; i < numberOfItems; i++) {
            list.add(new MyItem<E>(items.get(i), withoutIcons));
        }
        return list;
    }

    /**
     * Linear scan of the rendered entries by equals. It returns null when the item was capped or
     * filtered out; label-only entries never match because their combo item is null.
     */
    @Nullable
    private MyItem<E> findMyItem(@NotNull final E item) {
        for (final MyItem<E> listBoxItem : listBox.getItems()) {
            if (item.equals(listBoxItem.getComboItem())) {
                return listBoxItem;
            }
        }
        return null;
    }

    @NotNull
    public SharedCombo< E> setPrompt(@Nullable final String prompt) {
        // A non-null prompt clears selectedItem directly. When setItems then runs deSelect,
        // nothing was selected, so no selection event fires.
        this.prompt = (prompt == null) ? null : new MyItem<E>(prompt, withoutIcons);
        if (prompt != null) {
            selectedItem = null;
        }
        //update content
        if (items != null) {
            // Once items exist, the popup is hidden and setItems runs again so the selection
            // follows the new prompt setting.
            if (isOpened()) {
                popupPanel.hide();
            }
            setItems(items);
        }
        return this;
    }

    @NotNull
    public SharedCombo< E> emptySelectionIsProhibited() {
        return setPrompt(null);
    }

    @NotNull
    public SharedCombo< E> neverShowFilter() {
        this.neverShowFilter = true;
        return this;
    }

    @NotNull
    public SharedCombo< E> neverFocusOnClose() {
        focusOnClose = false;
        return this;
    }

    @NotNull
    public SharedCombo< E> withoutIcons() {
        this.withoutIcons = true;
        // Rebuilds the prompt entry without icons and, through setPrompt, re-runs setItems, so the
        // entries are recreated and the selection is reset.
        this.setPrompt(prompt == null ? null : prompt.label);
        return this;
    }

    private void propagateSelection() {
        // With nothing selected in the list, the prompt is used; its null combo item leads to a
        // deselect. With neither a selection nor a prompt, this throws.
        MyItem<E> selectedItem = listBox.getSelectedItem();
        if (selectedItem == null) {
            selectedItem = prompt;
        }
        if (selectedItem == null) {
            throw new IllegalStateException("There is no selected item.");
        }
        E item = selectedItem.getComboItem();
        selectItem(item);
    }

    /**
     * Highlights the entry for the current selection, or the first entry when the selection is not
     * rendered. The highlighting runs even when open returned early.
     */
    private void openWithHighlight() {
        open();
        if (selectedItem != null) {
            MyItem<E> itemInListBox = findMyItem(selectedItem);
            if (itemInListBox != null) {
                listBox.setSelectedItem(itemInListBox);
                return;
            }
        }
        if (listBox.getItems().size() > 0) {
            listBox.setSelectedItem(listBox.getItemByIndex(0));
        }
    }
    
    /**
     * Turning the filter off removes the cap, so every item is rendered; otherwise the cap comes
     * from the configuration.
     */
    private int getMaxRenderedItemsInCombo() {
        if(neverShowFilter) {
            return Integer.MAX_VALUE;
        }
        return context.config().maxRenderedItemsInCombo();
    }
}
