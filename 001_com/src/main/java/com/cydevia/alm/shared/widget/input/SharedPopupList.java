/*
 * Shows a popup list of SharedItem values inside a list box, with a search field above it that
 * appears once there are more than maxVisibleItems items. setItems stores the full list and fills
 * the list box with a capped slice. The search field drives FilterWrapper, which runs a
 * case-insensitive label match and refills the list box. open clears the search, sizes and places
 * the panel, selects the first row and focuses either the search field or the list. Enter or a
 * click on a row closes the popup, runs the close handler and then notifies selection listeners;
 * choosing the trailing hint row moves focus to the search field instead.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The <code>SharedPopupList&lt;E&gt;</code> represents a popup list with predefined items.
 *
 * User can select an item using mouse or keyboard navigation keys.
 *
 * The popup provides functionality to filter items.
 *
 * The icon to be used for rendering an item can be provided via {@link SharedItem} object.
 *
 * The popup can be considered as an adapter over {@link SharedListBox}.
 */
public class SharedPopupList<E extends SharedItem> extends SharedDelegateWidget<SharedPopupList, SharedPopupList> {
    /**
     * The maximum number of items that can be displayed in the drop down list.
     * If there are more items, the filter is also displayed.
     */
    public static final int maxVisibleItems = 8;

    /**
     * Source of the widget factories, localization strings, config cap and browser type used
     * throughout.
     */
    @NotNull
    private final UiContext context;

    /**
     * Search input whose value feeds the label predicate installed in initializeFilter; its
     * visibility depends on the full item count, not on the rows shown.
     */
    @NotNull
    private final SharedSearchComponent filter;

    /**
     * Registered with the search input in initializeFilter; its filter method is what rebuilds the
     * list box rows.
     */
    @NotNull
    private FilterWrapper viewer;

    @Nullable
    private Runnable closeHandler;
    /**
     * The full, unfiltered list; null until setItems is first called, which getItems hides by
     * returning the empty list.
     */
    private ImmutableStrictList<E> items;
    /**
     * The delegate widget; isOpened reports its shown state.
     */
    protected SharedPopupPanel popupPanel;
    /**
     * Rows are MyItem wrappers, at most getMaxRenderedItemsInCombo of them, plus possibly one
     * trailing hint row.
     */
    private SharedListBox<MyItem<E>> listBox;
    private boolean withoutIcons;
    /**
     * Set each time the list box rows are replaced; open then lays out the list and places the
     * panel a second time.
     */
    private boolean needsLayout;
    private boolean neverShowFilter; // when set, all items are rendered
    /**
     * The most recently created hint row; isMessageItemSelected compares against it by reference.
     */
    @Nullable
    private MyItem<E> messageItem;
    @NotNull
    private final StrictListImpl<SharedListBox.SelectionListener> selectionListeners = new StrictListImpl<SharedListBox.SelectionListener>();

    /**
     * On IE, the popup opened most recently; hide, close and handleMouseMoveInRte clear it.
     */
    @Nullable
    public static SharedPopupList lastShown;
    /**
     * Chooses whether the search field or the list box gets focus back in handleMouseMoveInRte.
     */
    private boolean filterShouldBeFocused;

    /**
     * Keeps an item only if every registered filter selects it, stopping at the first one that
     * rejects it.
     */
    private class FilterWrapper implements SharedViewer<E> {
        @NotNull
        private final StrictListImpl<SharedViewerFilter<E>> filters = new StrictListImpl<SharedViewerFilter<E>>();

        @Override
        public void addFilter(@NotNull final SharedViewerFilter<E> filter) {
            filters.add(filter);
        }

        @Override
        public void removeFilter(@NotNull final SharedViewerFilter<E> filter) {
            filters.remove(filter);
        }

        /**
         * Example: with a cap of 100 and a blank search over 300 items, 100 items match and the
         * loop stops, so initializeItemsInListBox finds 200 hidden items and adds a hint row.
         */
        @Override
        public void filter() {
            StrictList<E> filteredItems = new StrictListImpl<E>();
            loop:
            for (E item : getItems()) {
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
                // Checked after every item, so the scan ends as soon as the cap is reached, and
                // matches after that point are never counted.
                if (filteredItems.size() >= getMaxRenderedItemsInCombo()) {
                    break loop;
                }
            }
            initializeItemsInListBox(filteredItems.toImmutable());
        }
    }

    /**
     * The search field and viewer must exist before createDropDown, because initializeFilter
     * attaches handlers to the field and registers the viewer.
     */
    protected SharedPopupList(@NotNull final UiContext context) {
        this.context = context;
        filter = context.create().input().search();
        viewer = new FilterWrapper();
        createDropDown();
    }

    /**
     * The flag is copied into each MyItem when it is created, so it must be called before setItems
     * to affect the rows.
     */
    @NotNull
    public SharedPopupList<E> withoutIcons() {
        withoutIcons = true;
        return this;
    }

    public void setAutoHidePartner(@NotNull final SharedWidget<?> partner) {
        popupPanel.addAutoHidePartner(partner);
    }

    @Override
    protected SharedWidget<?> getDelegate() {
        return popupPanel;
    }

    @NotNull
    public ImmutableStrictList<E> getItems() {
        return items != null ? items : ImmutableStrictList.EMPTY;
    }

    /**
     * Set the items in popup.
     */
    @NotNull
    public SharedPopupList<E> setItems(@NotNull final ImmutableStrictList<E> items) {
        this.items = items;
        initializeItemsInListBox(items);
        listBox.setSelectedItem(null);
        updateFilterVisibility();

        return this;
    }

    /**
     * The hidden count is the full list size minus the size of the argument, not minus the rows
     * created. setItems passes the full list, so it gets 0 and no hint row. Only a filter run that
     * hits the cap, with a blank search, produces a hint row.
     */
    private void initializeItemsInListBox(@NotNull final ImmutableStrictList<? extends E> items) {
        StrictListImpl<MyItem<E>> myItems = createMyItems(items);
        int numberOfHiddenElements = getItems().size() - items.size();
        if (numberOfHiddenElements > 0 && StringUtils.isEmptyTrimmed(filter.getValue())) {
            myItems.add(messageItem = new MyItem<E>(context.localization().getString("definition.useFilter2", new String[] { String.valueOf(numberOfHiddenElements) }), withoutIcons));
        }
        listBox.setItems(myItems);
        needsLayout = true;
    }

    @NotNull
    private StrictListImpl<MyItem<E>> createMyItems(@NotNull final ImmutableStrictList<? extends E> items) {
        StrictListImpl<MyItem<E>> list = new StrictListImpl<MyItem<E>>();
        // Math.min keeps the loop within the config cap, or within the list size when
        // neverShowFilter lifts the cap.
        int numberOfItems = Math.min(items.size(), getMaxRenderedItemsInCombo());
        for (int i = 0; i < numberOfItems; ++i) {
            list.add(new MyItem<E>(items.get(i), withoutIcons));
        }
        return list;
    }

    /**
     * Linear search with equals over the current rows. The hint row has a null item, so it never
     * matches.
     */
    @Nullable
    private MyItem<E> findMyItem(@Nullable final E item) {
        if (item != null) {
            for (MyItem<E> myItem : listBox.getItems()) {
                if (item.equals(myItem.getComboItem())) {
                    return myItem;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the item is not among the current rows, for example when it was filtered
     * out or lies beyond the cap.
     */
    @Nullable
    public SharedWidget<?> getUiProxy(@Nullable final E item) {
        if (item != null) {
            MyItem<E> myItem = findMyItem(item);
            return myItem != null ? myItem.getUiProxy(context) : null;
        }
        return null;
    }

    @NotNull
    public SharedPopupList<E> addSelectionListener(@NotNull final SharedListBox.SelectionListener listener) {
        selectionListeners.add(listener);
        return this;
    }

    /**
     * Listeners get no arguments, so they read the choice through getSelectedItem.
     */
    private void fireSelectionEvent() {
        for (SharedListBox.SelectionListener listener : selectionListeners) {
            listener.selectionChanged();
        }
    }

    /**
     * Set the Runnable that will be called when the popup is closed.
     */
    @NotNull
    public SharedPopupList<E> setCloseHandler(@NotNull final Runnable closeHandler) {
        this.closeHandler = closeHandler;
        return this;
    }

    private void callCloseHandler() {
        if (closeHandler != null) {
            closeHandler.run();
        }
    }

    public void open(@NotNull final SharedWidget<?> layoutParent) {
        if (isOpened()) {
            return;
        }

        // Resets the search at each opening; when clear returns false, the viewer is run here so
        // the rows match the cleared search.
        if (!filter.clear()) {
            viewer.filter();
        }

        // Sets the panel's minimum width to the anchor's current width in pixels, so the popup is
        // at least as wide as the widget it opens under.
        int width = layoutParent.getOffsetWidth();
        popupPanel.setStyleProperty("minWidth", width + "px");
        popupPanel.showRelativeTo(layoutParent);
        
        // Lays the list out for maxVisibleItems rows, then calls showRelativeTo again so placement
        // uses the laid-out list.
        if (needsLayout) {
            listBox.layout(maxVisibleItems);
            popupPanel.showRelativeTo(layoutParent);
        }
        
        // Preselects the first row so that Enter right after opening has a target.
        if (listBox.getItems().size() > 0) {
            listBox.setSelectedItem(listBox.getItemByIndex(0));
        }

        // The search field is focused only when it is visible, meaning more than eight items in
        // total; otherwise the list takes focus.
        filterShouldBeFocused = updateFilterVisibility();
        if (filterShouldBeFocused) {
            filter.setFocus();
        } else {
            listBox.setFocus(true);
        }
        listBox.scrollIntoSelected();

        if (context.browserType().isIE()) {
            lastShown = this;
        }
    }

    /**
     * While open, returns focus to whichever part last held it; once closed, it drops the stale
     * lastShown reference.
     */
    public void handleMouseMoveInRte() {
        if (isOpened()) {
            if (filterShouldBeFocused) {
                filter.setFocus();
            } else {
                listBox.setFocus(true);
            }
        } else {
            lastShown = null;
        }
    }

    /**
     * Example: 9 items show the search field; 8 or fewer hide it.
     */
    private boolean updateFilterVisibility() {
        boolean visible = getItems().size() > maxVisibleItems;
        filter.setVisible(visible);
        return visible;
    }

    /**
     * Unlike close, hides the panel without checking isOpened and without running the close
     * handler.
     */
    public void hide() {
        popupPanel.hide();
        if (lastShown == this) {
            lastShown = null;
        }
    }

    /**
     * Runs the close handler only when the panel was actually shown.
     */
    private void close() {
        if (isOpened()) {
            popupPanel.hide();
            if (lastShown == this) {
                lastShown = null;
            }
            callCloseHandler();
        }
    }

    public boolean isOpened() {
        return popupPanel.isShown();
    }

    @SuppressWarnings("unchecked")
    private void createDropDown() {
        // The list box must exist before createListBoxFocusPanel wraps it. The flow panel puts the
        // search field above the list.
        popupPanel = context.create().composite().popupPanel().setStylePrimaryName("cydevia-Combo-DropDownPanel");
        createListBox();
        initializeFilter();
        SharedCompositePanel flowPanel = context.create().composite().flowPanel();
        flowPanel.add(filter);
        flowPanel.add(createListBoxFocusPanel());
        popupPanel.setContent(flowPanel);
    }

    @NotNull
    private SharedFocusPanel createListBoxFocusPanel() {
        final SharedFocusPanel focusPanel =
            context.create().composite().focusPanel().setStylePrimaryName("cydevia-Combo-DropDownPanel-FocusPanel").addKeyUpHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // Acts on key up, so the search field's own key-down Enter handling does not
                    // reach this path.
                    if (event != null && event.isKey().enter()) {
                        event.preventDefault();
                        if (isMessageItemSelected()) {
                            filter.setFocus();
                        } else {
                            closeAndNotifyListeners();
                        }
                    }
                }
            });
        focusPanel.setContent(listBox);
        return focusPanel;
    }

    protected void createListBox() {
        listBox = context.create().listBox().forPopup().setStylePrimaryName("cydevia-Combo-ListBox");
        listBox.addItemClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // A click on the hint row sends the user to the search field instead of closing
                // with no real item.
                if (isMessageItemSelected()) {
                    filter.setFocus();
                } else {
                    closeAndNotifyListeners();
                }
            }
        });
    }

    private void initializeFilter() {
        filter.setStylePrimaryName("cydevia-Combo-Filter").addKeyDownHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Cancels Enter's default action while the search field has focus.
                if (event != null && event.isKey().enter()) {
                    event.preventDefault();
                }
            }
        }).addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Down moves focus into the list and, 100 ms later, selects the first row if one
                // exists.
                if (event != null && event.isKey().down()) {
                    event.preventDefault();
                    listBox.setFocus(true);
                    filterShouldBeFocused = false;
                    // select the first item after a short delay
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
        addFilterFocusHandlers();
        filter.registerViewer(viewer);
        // Case-insensitive substring match on the label; for example, "bug" matches "Debug task".
        viewer.addFilter(new SharedViewerFilter<E>() {
            @Override
            public boolean select(@NotNull final E item) {
                return item.getLabel().toLowerCase().contains(filter.getValue().toLowerCase());
            }
        });
    }

    // IE only: track whether the filter has focus
    private void addFilterFocusHandlers() {
        if (context.browserType().isIE()) {
            filter.addFocusHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // Records focus for handleMouseMoveInRte and for open's focus choice until the
                    // next open recomputes it.
                    filterShouldBeFocused = true;
                }
            });
            filter.addBlurHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    filterShouldBeFocused = false;
                }
            });
        }
    }

    /**
     * Wraps either a real item or, with a null item, a plain hint label; its grid is built on
     * first request and then reused.
     */
    private static class MyItem<T extends SharedItem> implements ListBoxItem {
        private final T comboItem;
        private SharedGrid itemGrid;
        @NotNull
        private final String label;
        private final boolean withoutIcons;

        public MyItem(@NotNull final T comboItem, final boolean withoutIcons) {
            this.comboItem = comboItem;
            this.withoutIcons = withoutIcons;
            this.label = comboItem.getLabel();
        }

        public MyItem(@NotNull final String label, final boolean withoutIcons) {
            this.label = label;
            this.withoutIcons = withoutIcons;
            this.comboItem = null;
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
            if (itemGrid == null) {
                // The tooltip comes from the item, or from the label for a hint row.
                itemGrid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-Combo-ListBox-Item").setTitle(comboItem == null ? label : comboItem.getTooltip());
                String icon = withoutIcons || comboItem == null ? null : comboItem.getIcon();
                // An icon cell is filled only for a real item with a non-blank icon while icons
                // are enabled; otherwise it is emptied.
                if (icon == null || StringUtils.isEmptyTrimmed(icon)) {
                    getIconCell().setWidget(null);
                } else {
                    getIconCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Icon").setWidget(context.create().simple().image(icon));
                }
                // Rendered HTML is used only when the icon is null, so an item with a blank but
                // non-null icon string falls through to the plain label.
                if (icon == null && comboItem instanceof Renderable) {
                    String html = RenderableUtil.render(context, (Renderable) comboItem).gwt();
                    getLabelCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Label").setWidget(context.create().simple().htmlLabel(html.toString()));
                } else if (!StringUtils.isEmptyTrimmed(label)) {
                    getLabelCell().setStylePrimaryName("cydevia-Combo-ListBox-Item-Label").setWidget(context.create().simple().label(label));
                }
            }
            return itemGrid;
        }

        @NotNull
        private SharedGridCell getLabelCell() {
            return itemGrid.getCell(0, 1);
        }

        @NotNull
        private SharedGridCell getIconCell() {
            return itemGrid.getCell(0, 0);
        }

        @Nullable
        public T getComboItem() {
            return comboItem;
        }
    }

    /**
     * The index refers to the current rows, so after filtering it can differ from the index in
     * setItems; the hint row yields null.
     */
    public E getItemByIndex(final int index) {
        return listBox.getItemByIndex(index).getComboItem();
    }

    public int getItemIndex(@NotNull final E item) {
        return listBox.getItemIndex(findMyItem(item));
    }

    /**
     * The method returns the object that represents the item currently selected by user.
     */
    @Nullable
    public E getSelectedItem() {
        // Returns null when nothing is selected or when the hint row is selected.
        MyItem<E> selectedItem = listBox.getSelectedItem();
        return (selectedItem != null ? selectedItem.getComboItem() : null);
    }

    /**
     * Closing comes first, so the close handler runs, and the popup is already hidden, before
     * listeners are told. Listeners fire even when the popup was already closed.
     */
    private void closeAndNotifyListeners() {
        close();
        fireSelectionEvent();
    }

    private int getMaxRenderedItemsInCombo() {
        // Without neverShowFilter, the cap comes from config.
        return neverShowFilter ? Integer.MAX_VALUE : context.config().maxRenderedItemsInCombo();
    }

    /**
     * Reference comparison, so when no row is selected and no hint row was ever created, both
     * values are null and this returns true, sending Enter or a click to the search field.
     */
    private boolean isMessageItemSelected() {
        if (listBox.getSelectedItem() != messageItem)
            return false;
        return true;
    }
}
