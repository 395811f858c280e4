/*
 * Shows a dialog in which the user moves items between an "available" list and an ordered
 * "selected" list, using add/remove buttons, double-clicks, up/down reordering and a search box
 * over each list. Data arrives by one of two exclusive routes: setAvailable/setSelected before
 * show, or a DataProvider that the Ui constructor sends through the universal service's initialize
 * call and reads back in its callback. show builds a fresh inner Ui, and the lists are filled
 * either at once or when the RPC result comes back while the dialog is still attached. The outer
 * object keeps the input lists and settings, while the Ui keeps the live list boxes and the
 * confirmed flag. The caller's callback runs on OK or close, after which getSelected and
 * wasConfirmed give the outcome.
 */
package com.cydevia.alm.shared.widget.multi;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dynamically built two lists from given data
 */
public class MultiValueSelectorImpl<E extends FilterableListBoxItem> implements MultiValueSelector<E> {
    /**
     * Source of every widget, the localized strings and the service used for provider loading.
     */
    @NotNull
    protected final UiContext context;
    /**
     * Passed to ensureDebugId on the buttons and list boxes, so the widgets can be found by these
     * fixed ids.
     */
    public static final String ADD_BUTTON_DEBUG_ID = "cydevia-MultiValueSelectorImpl-addButton";
    public static final String REMOVE_BUTTON_DEBUG_ID = "cydevia-MultiValueSelectorImpl-removeButton";
    public static final String UP_BUTTON_DEBUG_ID = "cydevia-MultiValueSelectorImpl-upButton";
    public static final String DOWN_BUTTON_DEBUG_ID = "cydevia-MultiValueSelectorImpl-downButton";
    public static final String AVAILABLE_LIST_DEBUG_ID = "cydevia-MultiValueSelectorImpl-availableList";
    public static final String SELECTED_LIST_DEBUG_ID = "cydevia-MultiValueSelectorImpl-selectedList";

    /**
     * Read on every validate call, so it takes effect at the next validation even if set after
     * show.
     */
    private boolean prohibitEmptySelection = false;
    /**
     * Cleared by the Ui constructor as soon as the load request is sent, so the later
     * setAvailable/setSelected from the callback pass checkDataInitialization.
     */
    protected DataProvider<E> dataProvider;
    /**
     * Full ordered item set; the available list is derived from it, and calculateIndex uses its
     * order to put removed items back.
     */
    protected ImmutableStrictList<E> originalItems;
    /**
     * Initial selection only; once the dialog is built, the live selection is held by the selected
     * list box, not here.
     */
    private ImmutableStrictList<E> selectedItems;
    private Ui ui;
    /**
     * Read when the Ui constructor builds the dialog, so setSize must come before show to have any
     * effect.
     */
    private int width = 500;
    private int height = 400;

    public MultiValueSelectorImpl(@NotNull UiContext context) {
        this.context = context;
    }

    /**
     * A null or empty selection always passes; otherwise every selected item must be in
     * originalItems by equals/hashCode. Call order matters: setSelected([a]) before any
     * setAvailable throws, because originalItems is still null.
     */
    protected void checkSubset() {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        if (originalItems == null || !new HashSet<>(originalItems.asList()).containsAll(selectedItems.asList())) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws when a provider and any direct data are both present, whichever of them was set
     * first; without a provider there is nothing to check.
     */
    protected void checkDataInitialization() {
        if (dataProvider == null) {
            return;
        }
        if (selectedItems != null || originalItems != null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    @NotNull
    public MultiValueSelector<E> setDataProvider(@NotNull DataProvider<E> dataProvider) {
        this.dataProvider = dataProvider;
        checkDataInitialization();
        return this;
    }

    @Override
    @NotNull
    public MultiValueSelector<E> setAvailable(@NotNull ImmutableStrictList<E> items) { // Can empty
        this.originalItems = items;
        checkDataInitialization();
        checkSubset();
        return this;
    }

    @Override
    @NotNull
    public MultiValueSelector<E> setSelected(@NotNull ImmutableStrictList<E> items) { // Can empty
        // An empty list passes checkSubset even when no available items are set yet.
        this.selectedItems = items;
        checkDataInitialization();
        checkSubset();
        return this;
    }

    @Override
    @NotNull
    public MultiValueSelector<E> setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    @NotNull
    public MultiValueSelector<E> show(@NotNull SharedWidget parentWidget, @NotNull Runnable callback) {
        ui = createUi(callback);
        ui.show(parentWidget);
        return this;
    }

    /**
     * Overridable hook so a subclass can return its own Ui subclass.
     */
    @NotNull
    protected Ui createUi(@NotNull Runnable callback) {
        return new Ui(callback);
    }

    @NotNull
    protected Ui getUi() {
        // Only meaningful after show has created a Ui.
        return ObjectUtils.notNull(ui);
    }

    @Override
    @NotNull
    public ImmutableStrictList<E> getSelected() {
        // Returns the selected list box's current items, including moves made before a cancel, so
        // callers should check wasConfirmed; before show it returns EMPTY.
        return ui != null ? ui.getSelected() : ImmutableStrictList.EMPTY;
    }

    @Override
    public boolean wasConfirmed() {
        // True only after OK was clicked on the current Ui; configureDialog resets the flag when
        // the UI is initialized.
        if (ui != null && ui.confirmed) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public MultiValueSelector<E> prohibitEmptySelection() {
        this.prohibitEmptySelection = true;
        return this;
    }

    @NotNull
    private SharedCompositeFactory createComposite() {
        return context.create().composite();
    }

    @NotNull
    private SharedButton createButton() {
        return context.create().button().tableBased();
    }

    @NotNull
    private SharedLocalization localization() {
        return context.localization();
    }

    /**
     * Owns the dialog and both lists for one show call; its widgets exist from construction, but
     * handlers and contents are attached only in initUi.
     */
    protected class Ui {
        @NotNull
        protected final SharedDialog dialog;
        @NotNull
        private final SharedButton okButton;
        @NotNull
        protected final SharedRpcAwarePanel rpcPanel;

        @NotNull
        private final SharedButton addButton;
        @NotNull
        private final SharedButton removeButton;
        @NotNull
        private final SharedButton upButton;
        @NotNull
        private final SharedButton downButton;

        @NotNull
        protected final OneList availableList;
        @NotNull
        protected final OneList selectedList;

        /**
         * Set only by the OK handler; closing the dialog leaves it false.
         */
        private boolean confirmed;
        @NotNull
        private final Runnable callback;

        public Ui(@NotNull Runnable callback) {
            // Size comes from the outer fields as they are at construction time.
            dialog = createComposite().dockLayoutDialog(width, height, false);
            okButton = dialog.addGreenButton(localization().getString("multiValueSelector.okButton"), true);
            rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
            // The buttons are created here but do nothing until addListeners and
            // addUpDownListeners run in initUi.
            addButton = createButton().setIcon("/cydevia/ria/images/directions/right.gif").setStylePrimaryName("cydevia-MultiValueSelector-addRemoveButton").setTitle(localization().getString("multiValueSelector.add.tooltip")).ensureDebugId(ADD_BUTTON_DEBUG_ID);
            removeButton = createButton().setIcon("/cydevia/ria/images/directions/left.gif").setStylePrimaryName("cydevia-MultiValueSelector-addRemoveButton").setTitle(localization().getString("multiValueSelector.remove.tooltip")).ensureDebugId(REMOVE_BUTTON_DEBUG_ID);
            upButton = createButton().setIcon("/cydevia/ria/images/directions/up.gif").setStylePrimaryName("cydevia-MultiValueSelector-upButton").setTitle(localization().getString("listBox.tooltip.moveItemUp")).ensureDebugId(UP_BUTTON_DEBUG_ID);
            downButton = createButton().setIcon("/cydevia/ria/images/directions/down.gif").setStylePrimaryName("cydevia-MultiValueSelector-downButton").setTitle(localization().getString("listBox.tooltip.moveItemDown")).ensureDebugId(DOWN_BUTTON_DEBUG_ID);

            // Each OneList builds its own label, search box, list box and bottom panel.
            availableList = new OneList(localization().getString("multiValueSelector.available.label"), AVAILABLE_LIST_DEBUG_ID);
            selectedList = new OneList(localization().getString("multiValueSelector.selected.label"), SELECTED_LIST_DEBUG_ID);

            this.callback = callback;
            dialog.setContent(rpcPanel);
            rpcPanel.setStylePrimaryName("cydevia-MultiValueSelector-rpcContainer");

            // The provider is copied to a local and the field cleared before the call, so the
            // setters used in the callback do not throw in checkDataInitialization.
            if (MultiValueSelectorImpl.this.dataProvider != null) {
                DataProvider<E> provider = MultiValueSelectorImpl.this.dataProvider;
                MultiValueSelectorImpl.this.dataProvider = null;

                context.service().universalService().initialize(provider, new RPCWidgetCallback<DataProvider<E>>(null, rpcPanel, false) {
                    @Override
                    public void callback(DataProvider<E> result) {
                        // If the dialog was closed before the reply arrives, the result is dropped
                        // and the UI is never initialized.
                        if (dialog.isStillAttached()) {
                            // setAvailable must run before setSelected, otherwise checkSubset
                            // would see a non-empty selection with no available items and throw.
                            MultiValueSelectorImpl.this.setAvailable(result.availableItems());
                            MultiValueSelectorImpl.this.setSelected(result.selectedItems());
                            Ui.this.initUi();
                            Ui.this.availableList.searchFilter.setFocus();
                        }
                    }
                });
            }
        }

        /**
         * Order matters: the lists are filled before layout and listeners, and updateButtons runs
         * last so that button states match the initial highlight. Each call adds another set of
         * handlers, so it runs once per Ui, either from show or from the RPC callback.
         */
        private void initUi() {
            initializeLists();
            buildLayout();
            addSelectionListeners();
            addListeners();
            addUpDownListeners();
            configureDialog();
            updateButtons();
        }

        public void show(@NotNull SharedWidget parentWidget) {
            // Data is ready when originalItems was set directly. In the provider case it is still
            // null here, and initUi runs later from the RPC callback.
            boolean isDataLoaded = originalItems != null;
            if (isDataLoaded) {
                // A direct caller may set only the available items; an empty selection lets
                // initializeLists copy and index it without a null check.
                if (selectedItems == null) {
                    selectedItems = ImmutableStrictList.EMPTY;
                }
                initUi();
            }
            dialog.show(parentWidget);
            availableList.searchFilter.setFocus();
        }

        private void initializeLists() {
            // Key-driven reordering is switched on for the selected list only, matching the
            // up/down buttons.
            selectedList.listBox.setEnabledKeyItemMovement(true);
            // The list box gets its own mutable copy, so user moves never change the selectedItems
            // field.
            selectedList.listBox.setItems(new StrictListImpl<>(selectedItems));
            // Must follow filling the selected list, because the available items are computed from
            // it.
            updateAvailableListItems();

            // Initial highlight: the first available item, or the first selected one if every item
            // is selected; with both lists empty, nothing is highlighted.
            ImmutableStrictList<E> items = availableList.listBox.getItems();
            if (!items.isEmpty()) {
                availableList.listBox.setSelectedItem(items.get(0));
            } else if (!selectedItems.isEmpty()) {
                selectedList.listBox.setSelectedItem(selectedItems.get(0));
            }

            validate();
        }

        /**
         * Keeps the original order. Example: original [a,b,c,d] with selected [c] gives available
         * [a,b,d].
         */
        protected final void updateAvailableListItems() {
            StrictListImpl<E> availableItems = new StrictListImpl<>();
            availableItems.addAll(originalItems);
            availableItems.removeAll(selectedList.listBox.getItems());
            availableList.listBox.setItems(availableItems);
        }

        private void validate() {
            // The warning appears only when the setting is on and the selected list is empty; the
            // message is tied to okButton each time.
            String message = prohibitEmptySelection && selectedList.listBox.getItems().isEmpty()
                    ? localization().getString("multiValueSelector.validation") : "";
            dialog.errorMessage(message, okButton);
        }

        @NotNull
        private ImmutableStrictList<E> getSelected() {
            return selectedList.listBox.getItems();
        }

        protected void configureDialog() {
            // A fresh configuration starts unconfirmed, so wasConfirmed reflects only this
            // dialog's OK click.
            confirmed = false;

            dialog.title(localization().getString("multiValueSelector.title"));
            okButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Set before the callback runs, so the callback can already read wasConfirmed
                    // as true.
                    confirmed = true;
                    callback.run();
                }
            });
            dialog.addButton(localization().getString("definition.cancel"), true);
            // Closing runs the same callback without touching confirmed, so the caller tells
            // cancel from OK through wasConfirmed.
            dialog.setCloseHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    callback.run();
                }
            });
        }

        private void addSelectionListeners() {
            availableList.listBox.addSelectionListener(new SharedListBox.SelectionListener() {
                @Override
                public void selectionChanged() {
                    // Highlighting in one list clears the other, so add and remove never both have
                    // a target.
                    keepOnlyOneSelection(availableList, selectedList);
                    updateButtons();
                }
            });
            selectedList.listBox.addSelectionListener(new SharedListBox.SelectionListener() {
                @Override
                public void selectionChanged() {
                    keepOnlyOneSelection(selectedList, availableList);
                    updateButtons();
                }
            });
        }

        /**
         * Only clears when the primary list has a highlight; deselecting in the primary list
         * leaves the secondary one unchanged.
         */
        private void keepOnlyOneSelection(@NotNull OneList primary, @NotNull OneList secondary) {
            if (primary.listBox.getSelectedItem() != null) {
                secondary.listBox.setSelectedItem(null);
            }
        }

        /**
         * Example: with selected list [x,y,z] and y highlighted, the index is 1, so up is enabled
         * (1 > 0) and down is enabled (1 < 2); with z highlighted, the index is 2 and down is
         * disabled.
         */
        private void updateButtons() {
            addButton.setEnabled(availableList.listBox.getSelectedItem() != null);
            E selectedItem = selectedList.listBox.getSelectedItem();
            int selectedIndex = selectedList.listBox.getItemIndex(selectedItem);
            removeButton.setEnabled(selectedItem != null);
            upButton.setEnabled(selectedIndex > 0);
            downButton.setEnabled(selectedIndex >= 0 && selectedIndex < selectedList.listBox.getItems().size() - 1);
            validate();
        }

        /**
         * The left column holds the available list with the add/remove buttons below it; the right
         * column holds the selected list, whose bottom panel carries up/down.
         */
        public void buildLayout() {
            SharedCompositePanel contentPanel = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-content");
            SharedCompositePanel leftColumn = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-leftColumn");
            SharedCompositePanel rightColumn = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-rightColumn");

            SharedCompositePanel buttonsPanel = createButtonsPanel();
            // The up/down buttons sit in the same bottom panel as the selected list's
            // bottomWidgetContainer.
            selectedList.bottomPanel.add(upButton).add(downButton);

            leftColumn.add(availableList.container).add(buttonsPanel);
            rightColumn.add(selectedList.container);

            contentPanel.add(leftColumn).add(rightColumn);
            rpcPanel.setContent(contentPanel);
        }

        @NotNull
        private SharedCompositePanel createButtonsPanel() {
            SharedCompositePanel buttonsPanel = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-buttons");
            SharedCompositePanel buttonsTopPanel = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-buttonsTop");
            SharedCompositePanel buttonsBottomPanel = createComposite().flowPanel().setStylePrimaryName("cydevia-MultiValueSelector-buttonsBottom");

            buttonsTopPanel.add(addButton);
            buttonsBottomPanel.add(removeButton);
            buttonsPanel.add(buttonsTopPanel).add(buttonsBottomPanel);
            return buttonsPanel;
        }

        /**
         * The same two handlers serve the button clicks and the double-clicks, so both paths move
         * items the same way.
         */
        private void addListeners() {
            SharedEventHandler addHandler = new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Added items are appended to the end of the selected list, while removed
                    // items go back to their original-order position.
                    handleMove(availableList.listBox, selectedList.listBox, false);
                }
            };
            SharedEventHandler removeHandler = new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    handleMove(selectedList.listBox, availableList.listBox, true);
                }
            };
            addButton.addClickHandler(addHandler);
            removeButton.addClickHandler(removeHandler);
            availableList.listBox.addItemDoubleClickHandler(addHandler);
            selectedList.listBox.addItemDoubleClickHandler(removeHandler);
        }

        private void addUpDownListeners() {
            upButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The highlighted item's index changes after a move, so the up/down states are
                    // recomputed.
                    selectedList.listBox.moveSelectedUp();
                    updateButtons();
                }
            });
            downButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    selectedList.listBox.moveSelectedDown();
                    updateButtons();
                }
            });
        }

        // with calculateIndex the item is put back at its position relative to the original available items
        private void handleMove(@NotNull SharedListBox<E> from, @NotNull SharedListBox<E> to, boolean calculateIndex) {
            // Expects a highlighted item in the source list; the add and remove buttons are
            // enabled only when one exists.
            E item = ObjectUtils.notNull(from.getSelectedItem());
            from.removeItem(item);
            if (calculateIndex) {
                to.addItem(calculateIndex(item), item);
            } else {
                to.addItem(item);
            }
            // Focusing and highlighting the moved item in the target lets repeated clicks move it
            // straight back.
            to.setFocus(true);
            to.setSelectedItem(item);
        }

        /**
         * Walks back from the item's original position to the nearest earlier original item still
         * shown as available, and returns one past that item's position. Example: original
         * [a,b,c,d], available [a,d], removing c: the walk checks b (absent) and stops at a (index
         * 0 in available), so the result is 1, giving [a,c,d]. An item at original index 0 goes to
         * the top.
         */
        private int calculateIndex(@NotNull E item) {
            ImmutableStrictList<E> availableItems = availableList.listBox.getItems();
            int originalIndex = originalItems.indexOf(item);
            if (originalIndex <= 0) {
                return 0;
            }
            int previousIndex = originalIndex - 1;
            E previousItem = originalItems.get(previousIndex);
            // The loop stops at original index 0 without testing whether that item is available.
            while (previousIndex > 0 && !availableItems.contains(previousItem)) {
                previousIndex--;
                previousItem = originalItems.get(previousIndex);
            }

            return availableItems.indexOfInstance(previousItem, 0) + 1;
        }
    }

    /**
     * One labelled list box with its own search box and a bottom panel; Ui creates one for
     * available items and one for selected items.
     */
    protected class OneList {
        @NotNull
        protected final SharedCompositePanel container;
        @NotNull
        private final SharedLabel label;
        @NotNull
        protected final SharedListBox<E> listBox;
        @NotNull
        private final SharedSearchComponent searchFilter;
        @NotNull
        private final SharedPanel bottomPanel;
        /**
         * Left empty here; it is a slot in the bottom panel that subclasses can fill with a
         * widget.
         */
        @NotNull
        protected final SharedSimplePanel bottomWidgetContainer;

        public OneList(@NotNull String label, @NotNull String debugId) {
            container = createComposite().flowPanel()
                    .setStylePrimaryName("cydevia-MultiValueSelector-listContainer");
            listBox = context.create().listBox().<E> plain().setStylePrimaryName("cydevia-MultiValueSelector-list");
            // The search box is registered as a viewer of this list box, whose filter reads the
            // search text.
            searchFilter = context.create().input().search().registerViewer(listBox).setStylePrimaryName("cydevia-MultiValueSelector-filter");
            bottomPanel = createComposite().horizontalPanel().setStylePrimaryName("cydevia-MultiValueSelector-listBotom").verticalAlignment().top();
            bottomWidgetContainer = createComposite().simplePanel();
            this.label = context.create().simple().label(label).setStylePrimaryName("cydevia-MultiValueSelector-label");

            // A blank or whitespace-only search shows every item; otherwise only items whose
            // matches method accepts the text are shown.
            listBox.ensureDebugId(debugId).addFilter(new SharedViewerFilter<E>() {
                @Override
                public boolean select(@NotNull E item) {
                    String filter = searchFilter.getValue();
                    if (!StringUtils.isEmptyTrimmed(filter) && !item.matches(filter)) {
                        return false;
                    }
                    return true;
                }
            });
            buildUi();
        }

        /**
         * Children are stacked in this order: label, search box, list box, bottom panel.
         */
        private void buildUi() {
            bottomPanel.add(bottomWidgetContainer);
            bottomPanel.setStyleNameFor(bottomWidgetContainer, "cydevia-MultiValueSelector-listBotomContainer");
            container.add(label).add(searchFilter).add(listBox).add(bottomPanel);
        }
    }
}
