/*
 * Row of two buttons that reorder the selected item of a given list box by calling its
 * moveSelectedUp and moveSelectedDown. The constructor builds a 1×3 grid: the first cell is an
 * empty spacer and the other two hold the right-aligned up and down buttons. That grid is the
 * delegate widget. setEnabled forwards the state to both buttons, so it relies on the constructor
 * having created them.
 */
package com.cydevia.alm.shared.widget.listbox;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list is held as SharedListBox<?>, so any item type works; E only shapes setEnabled's return
 * type.
 */
public class SharedListBoxUpDownButtons<E extends ListBoxItem> extends SharedDelegateWidget<SharedListBoxUpDownButtons, SharedListBoxUpDownButtons> implements CanBeEnabled<SharedListBoxUpDownButtons<E>> {
   @NotNull
   private final UiContext context;
   private SharedGrid buttonsGrid;
   @NotNull
   private final SharedListBox<?> list;
   /**
    * Stays false until setEnabled is called, independent of the buttons' own state.
    */
   private boolean enabled;
   private SharedButton upButton;
   private SharedButton downButton;

   public SharedListBoxUpDownButtons(@NotNull UiContext context, @NotNull SharedListBox<?> list) {
      super();
      this.context = context;
      this.list = list;
      createControlButtons();
   }

   private void createControlButtons() {
      buttonsGrid = context.create().composite().grid().resize(1, 3).setStylePrimaryName("cydevia-ListBoxUpDownButtons");
      buttonsGrid.getCell(0, 0).setStylePrimaryName("cydevia-ListBox-ControlButtons-EmptyCell");
      buttonsGrid.getCell(0, 1).setHorizontalAlignment().right().setWidget(createUpButton()).setStylePrimaryName("cydevia-ListBoxUpDownButtons-Left");
      buttonsGrid.getCell(0, 2).setHorizontalAlignment().right().setWidget(createDownButton());
   }

   @NotNull
   private SharedButton createUpButton() {
      upButton = context.create().button().plain().setIcon("/cydevia/ria/images/treetable/ascending.gif").setStylePrimaryName("cydevia-ListBox-ControlButtons")
            .setTitle(context.localization().getString("listBox.tooltip.moveItemUp"))
            .addClickHandler(new SharedEventHandler() {
               @Override
               public void handle(@Nullable SharedEvent event) {
                  moveUp();
               }
            });
      return upButton;
   }

   /**
    * The list throws IllegalStateException when it has a comparator, and does nothing when there
    * is no selection or the item is already first.
    */
   private void moveUp() {
      list.moveSelectedUp();
   }

   @NotNull
   private SharedButton createDownButton() {
      downButton = context.create().button().plain().setIcon("/cydevia/ria/images/treetable/descending.gif").setStylePrimaryName("cydevia-ListBox-ControlButtons")
            .setTitle(context.localization().getString("listBox.tooltip.moveItemDown"))
            .addClickHandler(new SharedEventHandler() {
               @Override
               public void handle(@Nullable SharedEvent event) {
                  moveDown();
               }
            });
      return downButton;
   }

   /**
    * Same rules as moveUp, with the last position as the limit.
    */
   private void moveDown() {
      list.moveSelectedDown();
   }

   @Override
   protected SharedWidget<?> getDelegate() {
      return buttonsGrid;
   }

   @Override
   @NotNull
   public SharedListBoxUpDownButtons<E> setEnabled(boolean enabled) {
      this.enabled = enabled;
      upButton.setEnabled(enabled);
      downButton.setEnabled(enabled);
      return this;
   }
   @Override
   public boolean isEnabled() {
      return enabled;
   }
}
