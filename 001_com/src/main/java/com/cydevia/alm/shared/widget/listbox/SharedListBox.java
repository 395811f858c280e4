/*
 * Single-column list widget that shows each item's UI proxy in one grid row, tracks at most one
 * selected item, and hides rows rejected by filters by switching their primary style. The widgets
 * nest as main panel, scroll panel, focus panel and grid, and the constructor builds them in that
 * order. Grid clicks, double clicks, the optional mouse-over and arrow keys on the focus panel all
 * feed the selection logic. The items list and the grid rows are kept in step by index, so row i
 * shows items.get(i). Mutators fire change handlers and then re-run filter(), which clears the
 * selection and restores it only under keepSelected.
 */
package com.cydevia.alm.shared.widget.listbox;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List box with selection handling and filtering.<BR>
 * The items always have to have equals implemented properly.
 */
public class SharedListBox<E extends ListBoxItem> extends SharedDelegateWidget<SharedListBox, SharedListBox> implements SharedViewer<E>, CanBeEnabled<SharedListBox>{

   /**
    * Callback with no arguments; it is called after selectedItem has been updated, so listeners
    * read the new value through getSelectedItem().
    */
   public interface SelectionListener {
      void selectionChanged();
   }

   /**
    * Primary style names that filter() puts on each content cell: the visible one for rows passing
    * all filters, the hidden one otherwise; initializeRow also resets rows to the visible one.
    */
   public static final String LIST_BOX_ITEM_HIDDEN_STYLE = "cydevia-ListBox-Item-Hidden";
   public static final String LIST_BOX_ITEM_VISIBLE_STYLE = "cydevia-ListBox-Item";
   /**
    * Secondary style on the selected row's content cell; a selection change removes it from the
    * old row before adding it to the new one.
    */
   private static final String SELECTED_STYLE = "cydevia-ListBox-Selected";
   /**
    * The grid is always sized n×1, so every item widget lives in this column.
    */
   private static final int contentColumnIndex = 0;
   @NotNull
   private final StrictListImpl<E> items = new StrictListImpl<>();
   @Nullable
   private E selectedItem;
   @NotNull
   protected final UiContext context;
   private SharedFocusPanel focusPanel;
   private SharedScrollPanel scrollPanel;
   @NotNull
   private SharedSimplePanel mainPanel;
   /**
    * When true, Ctrl+Up/Down in the focus panel moves the selected item itself instead of moving
    * the selection.
    */
   private boolean enabledKeyItemMovement;
   private SharedGrid grid;
   @NotNull
   private final StrictListImpl<SelectionListener> selectionListeners = new StrictListImpl<>();
   @NotNull
   private final StrictListImpl<SharedEventHandler> itemClickHandlers = new StrictListImpl<>();
   @NotNull
   private final StrictListImpl<SharedEventHandler> itemDoubleClickHandlers = new StrictListImpl<>();
   @NotNull
   private final StrictListImpl<SharedEventHandler> changeHandlers = new StrictListImpl<>();
   /**
    * When set, setItems and addItem sort items and rewrite every row, and moveSelectedUp/Down
    * throw.
    */
   @Nullable
   private Comparator<E> comparator;
   /**
    * An item is visible only if every filter's select returns true; with no filters every row is
    * visible.
    */
   @NotNull
   private final StrictListImpl<SharedViewerFilter<E>> filters = new StrictListImpl<>();
   private boolean enabled = true;
   /**
    * Whether filter() reselects the previously selected item after clearing the selection,
    * provided that item still passes all filters.
    */
   private boolean keepSelected = false;
   /**
    * Fixed at construction because the mouse-over handler is registered only once, in createGrid.
    */
   private final boolean mouseOverSelect;

   /**
    * Order matters: mainPanel must exist before createScrollPanel puts the scroll panel in it, and
    * the scroll and focus panels must exist before the focus panel and grid are set as their
    * contents.
    */
   public SharedListBox(@NotNull final UiContext context, boolean mouseOverSelect) {
      super();
      this.context = context;
      this.mouseOverSelect = mouseOverSelect;
      mainPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-ListBox");

      createScrollPanel(context);
      createFocusPanelWithHandlers();
      createGrid();
   }

   public SharedListBox(@NotNull UiContext context) {
      this(context, false);
   }

   /**
    * The grid starts with 0 rows; setItems and addItem add them. Clicks go through handleRowClick,
    * double clicks go straight to the double-click handlers, and mouse-over selects the hovered
    * row through setSelectedItem.
    */
   private final void createGrid() {
      grid = context.create().composite().grid().resize(0, 1).setStylePrimaryName("cydevia-ListBox-Grid")
            .addCellClickHandler(new SharedGridCellEventHandler() {
         @Override
         public void handle(@NotNull final SharedGridCellEvent event) {
            handleRowClick(event);
         }
      });

      grid.addCellDoubleClickHandler(new SharedGridCellEventHandler() {
         @Override
         public void handle(@NotNull final SharedGridCellEvent event) {
            fireItemDoubleClickHandlers(event);
         }
      });

      if (mouseOverSelect) {
         grid.addCellMouseOverHandler(new SharedGridCellEventHandler() {

            @Override
            public void handle(@NotNull final SharedGridCellEvent event) {
               setSelectedItem(getItemByIndex(event.getCell().getRowIndex()));
            }
         });
      }

      focusPanel.setContent(grid);
   }

   private void createFocusPanelWithHandlers() {
      focusPanel = context.create().composite().focusPanel()
            .setStylePrimaryName("cydevia-ListBox-FocusPanel")
            .addKeyDownHandler(new SharedEventHandler() {
         @Override
         public void handle(@Nullable SharedEvent event) {
            if(event==null) {
               return;
            }
            // Default action is prevented for every non-null key-down event, not only the arrows;
            // only codes 38 and 40 then do anything.
            event.preventDefault();
            moveSelectionUpDown(event);
         }
      });

      scrollPanel.setContent(focusPanel);
   }

   private void createScrollPanel(UiContext context) {
      scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-ListBox-Scroll");
      setHorizontalScrollbarCanBeVisible(true);
      mainPanel.setContent(scrollPanel);
   }

   @NotNull
   public SharedListBox<E> setHorizontalScrollbarCanBeVisible(boolean value) {
      scrollPanel.setHorizontalScrollbarCanBeVisible(value);
      return this;
   }

   /**
    * Does nothing without a selection. With key movement enabled and Ctrl held, the item swaps
    * places with its neighbour; otherwise the selection moves by one row.
    */
   private void moveSelectionUpDown(@NotNull SharedEvent event) {
      if(selectedItem==null) {
         return;
      }
      // 38 = arrow up, 40 = arrow down
      if (event.getKeyCode() == 38) {
         if (enabledKeyItemMovement && event.metaKeys().isCtrl()) {
            moveItem(items.indexOf(selectedItem), true);
         } else {
            moveSelection(true);
         }
      } else if (event.getKeyCode() == 40) {
         if (enabledKeyItemMovement && event.metaKeys().isCtrl()) {
            moveItem(items.indexOf(selectedItem), false);
         } else {
            moveSelection(false);
         }
      }
   }

   @Override
   protected SharedWidget<?> getDelegate() {
      return mainPanel;
   }

   /**
    * Change handlers run with a null event after items are set, added, removed or moved.
    */
   public SharedListBox<E> addChangeHandler(@NotNull SharedEventHandler handler) {
      changeHandlers.add(handler);
      return this;
   }

   private void fireChangeHandlers() {
      for (SharedEventHandler handler : changeHandlers) {
         handler.handle(null);
      }
   }

   /**
    * Callers change the list through setItems, addItem and removeItem, which also keep the grid
    * rows in step.
    */
   @NotNull
   public ImmutableStrictList<E> getItems() {
      return items.toImmutable();
   }

   /**
    * Clears the selection first so the old row loses its selected style while indexes still match,
    * then copies the items and sizes the grid to one row per item. Rows are then filled in the
    * given order, or sorted when a comparator is set. Example: 3 items give a 3×1 grid with rows
    * 0–2 holding their proxies.
    */
   @NotNull
   public SharedListBox<E> setItems(@NotNull StrictListImpl<E> items) {
      setSelectedItem(null);
      this.items.clear();
      this.items.addAll(items);
      selectedItem = null;
      grid.resize(items.size(), 1);
      if (comparator == null) {
         for (int i = 0; i < items.size(); i++) {
            E item = items.get(i);
            initializeRow(i, item);
         }
      } else {
         sortItemsAndPutIntoGrid();
      }

      fireChangeHandlers();
      filter();
      return this;
   }

   @NotNull
   public SharedListBox addItem(@NotNull E item) {
      addItem(items.size(), item);
      return this;
   }

   /**
    * Throws if an equal item is already present. With a comparator, the selected style is lifted
    * from the selected item's current row, every row is rewritten in sorted order, and the style
    * is put on its new row. Example: [b,d] with d selected, add a at index 2: the style leaves row
    * 1, sorting gives [a,b,d], and the style goes to row 2.
    */
   @NotNull
   public SharedListBox addItem(int index, @NotNull E item) {
      if (items.contains(item)) {
         throw new IllegalStateException("This item is already in");
      }
      items.add(index, item);
      if (comparator != null) {
         grid.insertRow(index);
         if (selectedItem != null) {
            getContentCell(items.indexOf(selectedItem)).removeStyleName(SELECTED_STYLE);
         }
         sortItemsAndPutIntoGrid();
         if (selectedItem != null) {
            getContentCell(items.indexOf(selectedItem)).addStyleName(SELECTED_STYLE);
         }
      } else {
         grid.insertRow(index);
         initializeRow(index, item);
      }

      fireChangeHandlers();
      filter();
      return this;
   }

   /**
    * Rows filled here look visible until filter() runs; every caller runs it afterwards.
    */
   private void initializeRow(int index, @NotNull E item) {
      getContentCell(index).setWidget(item.getUiProxy(context)).setStylePrimaryName(LIST_BOX_ITEM_VISIBLE_STYLE);
   }

   /**
    * The index is read before removal because afterwards it no longer points at the row. Removing
    * the selected item clears the selection and fires listeners; an absent item returns false and
    * fires nothing.
    */
   public boolean removeItem(@NotNull E item) {
      int index = items.indexOf(item);
      boolean result = items.remove(item);
      if (result) {
         grid.removeRow(index);
         if (item.equals(selectedItem)) {
            selectedItem = null;
            fireSelectionListeners();
         }
         fireChangeHandlers();
         filter();
      }
      return result;
   }

   @Nullable
   public E getSelectedItem() {
      return selectedItem;
   }

   /**
    * Throws for an item not in the list. A reference comparison decides whether anything changes,
    * so selecting the same instance again fires nothing. On a change the old row loses the
    * selected style, and the new row gains it and is scrolled into view before the listeners fire.
    */
   public void setSelectedItem(@Nullable E item) {
      if (item != null && !items.contains(item)) {
         throw new IllegalArgumentException("This item is not contained in the items");
      }
      if (item != selectedItem) {
         if (selectedItem != null) {
            int index = items.indexOf(selectedItem);
            getContentCell(index).removeStyleName(SELECTED_STYLE);
         }
         selectedItem = item;
         if (selectedItem != null) {
            getContentCell(items.indexOf(selectedItem)).addStyleName(SELECTED_STYLE);
            scrollIntoSelected();
         }
         fireSelectionListeners();
      }
   }

   /**
    * Brings the selected cell into view, then resets the horizontal scroll position to 0.
    */
   public void scrollIntoSelected(){
      if(selectedItem!=null) {
         getContentCell(items.indexOf(selectedItem)).scrollIntoView();
         scrollPanel.setHorizontalScrollPosition(0);
      }
   }

   @NotNull
   public E getItemByIndex(int index) {
      return items.get(index);
   }

   public int getItemIndex(E item) {
      return items.indexOf(item);
   }

   /**
    * Ignored while disabled. Sets selectedItem directly, without scrolling. Item click handlers
    * fire on every click, but selection listeners fire only when the clicked row differs from the
    * previous selection's row (-1 when none). Example: row 2 selected, clicking row 2 fires only
    * the click handlers.
    */
   private void handleRowClick(@NotNull final SharedGridCellEvent event) {
      if (!isEnabled()) {
         return;
      }
      int index = -1;
      if (selectedItem != null) {
         index = items.indexOf(selectedItem);
         getContentCell(index).removeStyleName(SELECTED_STYLE);
      }
      SharedGridCell cell = event.getCell();
      selectedItem = items.get(cell.getRowIndex());
      cell.addStyleName(SELECTED_STYLE);
      fireItemClickHandlers(event);
      if (index != cell.getRowIndex()) {
         fireSelectionListeners();
      }
   }

   @NotNull
   private SharedGridCell getContentCell(int index) {
      return grid.getCell(index, contentColumnIndex);
   }

   /**
    * Throws when a comparator is set; does nothing without a selection or when the selected item
    * is already first.
    */
   public void moveSelectedUp() {
      if (comparator != null) {
         throw new IllegalStateException("Comparator cannot be set to use this method.");
      }
      int selectedItemIndex = items.indexOf(selectedItem);
      if (selectedItem != null && selectedItemIndex > 0) {
         moveItem(selectedItemIndex, true);
      }
   }

   public void moveSelectedDown() {
      if (comparator != null) {
         throw new IllegalStateException("Comparator cannot be set to use this method.");
      }
      int selectedItemIndex = items.indexOf(selectedItem);
      if (selectedItem!=null && selectedItemIndex < items.size() - 1) {
         moveItem(selectedItemIndex, false);
      }
   }

   /**
    * Swaps the item at index with its neighbour and rewrites only those two rows, moving the
    * selected style along with the moving item. Callers pass the selected item's index, so the
    * style stays on the selection. Out-of-range targets are ignored. Example: index 3, up: the
    * item goes to 2 with the style, and row 3 gets the former row-2 item.
    */
   private void moveItem(int index, boolean up) {
      int targetIndex = up ? index - 1 : index + 1;
      if (targetIndex <= items.size() - 1 && targetIndex >= 0) {
         E movingItem = items.get(index);
         E otherItem = items.get(targetIndex);
         items.remove(movingItem);
         items.add(targetIndex, movingItem);

         getContentCell(targetIndex).setWidget(movingItem.getUiProxy(context)).addStyleName(SELECTED_STYLE);
         getContentCell(index).setWidget(otherItem.getUiProxy(context)).removeStyleName(SELECTED_STYLE);
         fireChangeHandlers();
      }
   }

   /**
    * Selects the neighbour through setSelectedItem, so the row scrolls into view and listeners
    * fire; stops at either end.
    */
   private void moveSelection(boolean up) {
      if (selectedItem != null) {
         int index = items.indexOf(selectedItem);
         int targetIndex = up ? index - 1 : index + 1;
         if (targetIndex < items.size() && targetIndex >= 0) {
            setSelectedItem(items.get(targetIndex));
         }
      }
   }

   @NotNull
   public SharedListBox<E> addSelectionListener(@NotNull SelectionListener listener) {
      selectionListeners.add(listener);
      return this;
   }

   public void removeSelectionListener(@NotNull SelectionListener listener) {
      selectionListeners.remove(listener);
   }

   private void fireSelectionListeners() {
      for (SelectionListener listener : selectionListeners) {
         listener.selectionChanged();
      }
   }

   @NotNull
   public SharedListBox<E> addItemClickHandler(@NotNull SharedEventHandler handler) {
      itemClickHandlers.add(handler);
      return this;
   }

   public void removeItemClickHandler(@NotNull SharedEventHandler handler) {
      itemClickHandlers.remove(handler);
   }

   private void fireItemClickHandlers(@NotNull SharedGridCellEvent event) {
      for (SharedEventHandler handler : itemClickHandlers) {
         handler.handle(event);
      }
   }

   @NotNull
   public SharedListBox<E> addItemDoubleClickHandler(@NotNull SharedEventHandler handler) {
      itemDoubleClickHandlers.add(handler);
      return this;
   }

   private void fireItemDoubleClickHandlers(@NotNull SharedGridCellEvent event) {
      for (SharedEventHandler handler : itemDoubleClickHandlers) {
         handler.handle(event);
      }
   }

   /**
    * Only stores the comparator; rows are not re-sorted until the next setItems or addItem.
    */
   @NotNull
   public SharedListBox<E> setItemsComparator(@Nullable Comparator<E> comparator) {
      this.comparator = comparator;
      return this;
   }

   /**
    * Sorts a copy, replaces items with it and rewrites every row; both callers have already made
    * the grid items.size() rows long.
    */
   private void sortItemsAndPutIntoGrid() {
      if (comparator != null) {
         ArrayList<E> list = items.toArrayList();
         Collections.sort(list, comparator);
         items.clear();
         items.addAll(list);
         for (int i = 0; i < items.size(); i++) {
            initializeRow(i, items.get(i));
         }
      }
   }

   /**
    * Limits the focus panel to maxVisibleItems rows, taking row 0's rendered height as every row's
    * height. Example: 20px rows, 12 items, max 8 gives 160px, and the taller grid gets overflowY
    * scroll. With 5 items the height is 100px and overflow is hidden. Does nothing without rows.
    */
   public void layout(int maxVisibleItems) {
      if (grid.getRowCount() > 0) {
         int lineHeight = grid.getCell(0, 0).getOffsetHeight();
         int maxScrollPanelHeight = lineHeight * ((items.size() < maxVisibleItems) ? items.size() : maxVisibleItems);
         focusPanel.setHeight(maxScrollPanelHeight);
         String overflow = grid.getOffsetHeight() > maxScrollPanelHeight ? "scroll" : "hidden";
         focusPanel.setStyleProperty("overflowY", overflow);
         if ("scroll".equals(overflow) && context.browserType().isIE()) {
            focusPanel.setStyleProperty("paddingRight", "20px");
         }
      }
   }

   @NotNull
   public SharedListBox<E> setFocus(boolean focused) {
      focusPanel.setFocus(focused);
      return this;
   }

   public SharedListBox<E> setKeepSelectedWhenFilter(boolean keepSelected) {
      this.keepSelected = keepSelected;
      return this;
   }

   /**
    * Adding or removing a filter does not refresh the rows; call filter() afterwards.
    */
   @Override
   public void addFilter(@NotNull SharedViewerFilter<E> filter) {
      filters.add(filter);
   }

   @Override
   public void removeFilter(@NotNull SharedViewerFilter<E> filter) {
      filters.remove(filter);
   }

   /**
    * Clears the selection first, which fires listeners if something was selected, then restyles
    * each row as visible or hidden. The old item is reselected, matched by reference, only when
    * keepSelected is true and it passed every filter.
    */
   @Override
   public void filter() {
      E selected = getSelectedItem();
      setSelectedItem(null);
      for (E item : items) {
         boolean select = true;
         for (SharedViewerFilter<E> filter : filters) {
            if (!filter.select(item)) {
               select = false;
               break;
            }
         }
         if (select) {
            grid.getCell(getItemIndex(item), 0).setStylePrimaryName(LIST_BOX_ITEM_VISIBLE_STYLE);
            if (keepSelected) {
               if (selected == item) {
                  this.setSelectedItem(item);
               }
            }
         } else {
            grid.getCell(getItemIndex(item), 0).setStylePrimaryName(LIST_BOX_ITEM_HIDDEN_STYLE);
         }
      }
   }

   /**
    * Checked only by handleRowClick, so it gates row clicks.
    */
   @Override
   @NotNull
   public SharedListBox<E> setEnabled(boolean value) {
      enabled = value;
      return this;
   }

   @NotNull
   public SharedListBox<E> setEnabledKeyItemMovement(boolean value) {
      enabledKeyItemMovement = value;
      return this;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }
}
