/*
 * A case-insensitive substring filter that matches the current search text against an item's
 * option id, then its label, then its optional labels, stopping at the first match. The search
 * text is read on every select call, so the filter always follows the live search box without
 * being created again.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;

import org.jetbrains.annotations.NotNull;

class SearchComponentFilter<T extends AbstractEnumListBoxItem> implements SharedViewerFilter<T> {

    @NotNull
    private SharedSearchComponent searchComponent;

    public SearchComponentFilter(@NotNull final SharedSearchComponent searchComponent) {
        this.searchComponent = searchComponent;
    }

    @Override
    public boolean select(@NotNull final T item) {
        final String value = searchComponent.getValue().toLowerCase();
        // The id is checked first and short-circuits the rest; the label goes through
        // StringUtils.getNotNull before lowercasing, so an item without a label can still match on
        // its id or its optional labels.
        return item.getEnumOption().getId().toLowerCase().contains(value) ||
                (StringUtils.getNotNull(item.getEnumOption().getLabel()).toLowerCase().contains(value)) ||
                containsOptionalLabel(value, item);
    }

    private boolean containsOptionalLabel(@NotNull final String value, final T item) {
        for (final String label : item.getOptionalLabels()) {
            if (label.toLowerCase().contains(value)) {
                return true;
            }
        }
        return false;
    }
}
