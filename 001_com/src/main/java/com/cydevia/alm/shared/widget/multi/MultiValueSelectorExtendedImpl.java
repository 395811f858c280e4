/*
 * Implements the extended selector by subclassing MultiValueSelectorImpl and supplying an
 * ExtendedUi through the createUi and getUi overrides, so each extension method delegates to that
 * UI's panels and list boxes. It also keeps an optional list of default items. setDefault stores
 * the list and validates it, and when defaults exist, configureDialog adds a reset button that
 * restores the selected list to them. The defaults must be contained in the original items and
 * cannot be combined with a data provider.
 */
package com.cydevia.alm.shared.widget.multi;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiValueSelectorExtendedImpl<E extends FilterableListBoxItem> extends MultiValueSelectorImpl<E>
        implements MultiValueSelectorExtended<E> {

    public static final String RESET_BUTTON_DEBUG_ID = "cydevia-MultiValueSelectorImpl-resetButton"; //$NON-NLS-1$
    
    /**
     * Null unless setDefault was called; configureDialog reads it to decide whether to add the
     * reset button.
     */
    private ImmutableStrictList<E> defaultItems;

    
    public MultiValueSelectorExtendedImpl(@NotNull UiContext context) {
        super(context);
    }
    
    @Override
    public void addContentStyleName(@NotNull String style) {
        getUi().rpcPanel.addStyleName(style);
    }
    
    @Override
    public void setLeftBottomWidget(@Nullable SharedWidget widget) {
        getUi().setLeftBottomWidget(widget);
    }
    
    @Override
    public void addRightWidget(@NotNull SharedWidget widget) {
        getUi().addRightWidget(widget);
    }
    
    @Override
    public void addSelectedItem(@NotNull E item) {
        getUi().addSelectedItem(item);
    }
    
    @Override
    public @NotNull MultiValueSelector<E> setDefault(@NotNull ImmutableStrictList<E> defaultItems) {
        // Stored before the checks because both checks read this field.
        this.defaultItems = defaultItems;
        checkSubset();
        checkDataInitialization();
        return this;
    }

    @Override
    protected void checkSubset() {
        super.checkSubset();
        // Passes only when originalItems is set and the defaults are absent or wholly contained in
        // it; for example, originals [A, B, C] accept defaults [A, C] but reject [A, D]. Because
        // the condition requires originalItems, a null originalItems throws even without defaults.
        // The HashSet makes containsAll compare items by equals and hashCode.
        if (originalItems != null && (defaultItems == null || new HashSet<E>(originalItems.asList()).containsAll(defaultItems.asList()))) {
            //OK
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    protected void checkDataInitialization() {
        // Defaults and a DataProvider exclude each other; if both are set, this throws
        // IllegalArgumentException.
        if (dataProvider != null && defaultItems != null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void addSelectionListenerForSelectedList(@NotNull final Runnable listener) {
        // Each call registers another listener, and the Runnable runs on every selection change in
        // the selected list's box.
        getUi().selectedList.listBox.addSelectionListener(new SharedListBox.SelectionListener() {
            @Override
            public void selectionChanged() {
                listener.run();
            }
        });
    }
    
    @Override
    public @Nullable E getSelectedItemInListOfSelected() {
        // Unchecked cast; it holds only as long as the selected list box contains nothing but E
        // items.
        return (E) getUi().selectedList.listBox.getSelectedItem();
    }
    
    @Override
    protected @NotNull MultiValueSelectorExtendedImpl<E>.ExtendedUi createUi(@NotNull Runnable callback) {
        return new ExtendedUi(callback);
    }
    
    @Override
    protected @NotNull MultiValueSelectorExtendedImpl<E>.ExtendedUi getUi() {
        // The cast holds because createUi always returns an ExtendedUi.
        return (ExtendedUi) super.getUi();
    }

    private class ExtendedUi extends MultiValueSelectorImpl<E>.Ui {
        
        public ExtendedUi(@NotNull Runnable callback) {
            super(callback);
        }
        
        @Override
        protected void configureDialog() {
            super.configureDialog();
            
            // The reset button exists only if defaults were set before the dialog is configured.
            if (defaultItems != null) {
                dialog.addButtonSeparator(30);
                dialog.addButton(context.localization().getString("definition.reset"), false).ensureDebugId(RESET_BUTTON_DEBUG_ID) //$NON-NLS-1$
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Replaces the selected items with a new list built from the defaults,
                        // then refreshes the available list so it matches.
                        ExtendedUi.this.selectedList.listBox.setItems(new StrictListImpl<E>(defaultItems));
                        ExtendedUi.this.updateAvailableListItems();
                    }
                });
            }
        }
        
        private void setLeftBottomWidget(@Nullable SharedWidget widget) {
            this.availableList.bottomWidgetContainer.setContent(widget);
        }
        
        private void addRightWidget(@NotNull SharedWidget widget) {
            this.selectedList.container.add(widget);
        }
        
        private void addSelectedItem(@NotNull E item) {
            // Adds the item and then highlights it, so getSelectedItemInListOfSelected returns it
            // afterwards.
            this.selectedList.listBox.addItem(item);
            this.selectedList.listBox.setSelectedItem(item);
        }
        
    }

}
