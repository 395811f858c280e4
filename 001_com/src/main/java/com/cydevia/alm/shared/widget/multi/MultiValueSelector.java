/*
 * Declares a picker dialog that moves items of type E between a list of available items and a list
 * of selected items. Items come either from explicit lists or from a DataProvider. Configuration
 * methods return a MultiValueSelector so calls can be chained. show takes a parent widget and a
 * callback, and getSelected and wasConfirmed report the outcome.
 */
package com.cydevia.alm.shared.widget.multi;

import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;

import org.jetbrains.annotations.NotNull;

public interface MultiValueSelector<E extends FilterableListBoxItem> {
    
    public interface DataProvider<E extends FilterableListBoxItem> extends CanBeInitializedOnServer {
        
        @NotNull
        ImmutableStrictList<E> availableItems();
        
        @NotNull
        ImmutableStrictList<E> selectedItems();
        
    }

    @NotNull
    MultiValueSelector<E> setDataProvider(@NotNull DataProvider<E> dataProvider);
    
    @NotNull
    MultiValueSelector<E> setAvailable(@NotNull ImmutableStrictList<E> available);

    @NotNull
    MultiValueSelector<E> setSelected(@NotNull ImmutableStrictList<E> selected);
    
    @NotNull
    MultiValueSelector<E> setSize(int width, int height);
    
    @NotNull
    MultiValueSelector<E> show(@NotNull SharedWidget parent, @NotNull Runnable callback);
    
    @NotNull
    ImmutableStrictList<E> getSelected();
    
    boolean wasConfirmed();
    
    @NotNull
    MultiValueSelector<E> prohibitEmptySelection();
    
}
