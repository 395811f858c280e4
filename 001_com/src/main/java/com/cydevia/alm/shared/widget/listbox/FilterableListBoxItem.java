/*
 * A list box item that can say whether it matches a filter string.
 */
package com.cydevia.alm.shared.widget.listbox;

import org.jetbrains.annotations.NotNull;

public interface FilterableListBoxItem extends ListBoxItem {

    public boolean matches(@NotNull String filterString);

}
