/*
 * Wraps a SharedItem so that a combo or list box can show one extra entry meaning nothing is
 * selected. A wrapper built from a label, and optionally a tooltip, holds no item, while a wrapper
 * built from an item forwards icon, label and tooltip to it. ComboConnector wraps a caller's items
 * once, with the NotSelected wrapper at index 0, and on each connect loads that list into the
 * combo and selects either that entry or a wrapper of the given item. unwrapItems drops the
 * NotSelected entry and returns the bare items. Equality covers item, label and tooltip, so a
 * fresh wrapper of an equal item equals the one already listed.
 */
package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.SharedCombo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DeselectableSharedItemWrapper enables adding a deselect option to any ListBox or Combo.<br/>
 * NotSelected item should be element of items on first position.
 */
public class DeselectableSharedItemWrapper<E extends SharedItem> implements SharedItem {

    /**
     * Null for the NotSelected entry built from a label; isNotSelected and the icon, label and
     * tooltip getters all branch on it.
     */
    private E item;

    /**
     * Read only when item is null; wrappers built from an item leave label and tooltip null, so
     * two such wrappers compare by item alone.
     */
    private String label;

    private String tooltip;

    public DeselectableSharedItemWrapper(@NotNull String label) {
        this(label, null);
    }

    /**
     * constructor for NotSelected item;
     */
    public DeselectableSharedItemWrapper(@NotNull String label, @Nullable String tooltip) {
        this.label = label;
        this.tooltip = tooltip;
    }

    public DeselectableSharedItemWrapper(@NotNull E item) {
        // Label and tooltip stay null here; the getters take them from the wrapped item instead.
        this.item = item;
    }

    public boolean isNotSelected() {
        // Having no wrapped item is the only thing that marks the NotSelected entry; there is no
        // separate flag.
        if (item == null) {
            return true;
        }
        return false;
    }

    /**
     * Fills a combo with wrapped items, the NotSelected item first.
     */
    public static class ComboConnector<E extends SharedItem> {
        @NotNull
        private final SharedCombo<DeselectableSharedItemWrapper<E>> combo;
        /**
         * Built once in the constructor and reused by every connect call, so each call hands the
         * combo the same wrapper objects with NotSelected at index 0.
         */
        @NotNull
        private final ImmutableStrictList<DeselectableSharedItemWrapper<E>> items;

        public ComboConnector(@NotNull SharedCombo combo, @NotNull String notSelectedItemLabel,
                @NotNull IterableWithSize<E> items) {
            this.combo = combo;
            this.items = wrap(notSelectedItemLabel, items);
        }

        @NotNull
        public ImmutableStrictList<DeselectableSharedItemWrapper<E>> getItems() {
            return items;
        }

        /**
         * set item
         * @param itemForSelect null for NotSelected item
         * @return wrapper DeselectableSharedItemWrapper
         */
        @NotNull
        public DeselectableSharedItemWrapper<E> connect(@Nullable E itemForSelect) {
            // The items are set before select, so the wrapper to select is among the combo's
            // entries at that point.
            combo.setItems(items);
            // For null, the existing NotSelected wrapper at index 0 is reused; otherwise a fresh
            // wrapper is built, and it equals the listed wrapper of an equal item because both
            // have null label and tooltip. Example: with items [NotSelected, A, B], connect(B)
            // builds a new wrapper of B that equals the third entry.
            DeselectableSharedItemWrapper<E> wrapper =
                    itemForSelect == null ? items.get(0) : new DeselectableSharedItemWrapper<E>(itemForSelect);
            combo.select(wrapper);

            // Returns the entry the combo reports as selected rather than the wrapper built above,
            // so the caller gets the combo's own object.
            return ObjectUtils.notNull(combo.getSelectedItem());
        }

        @NotNull
        private ImmutableStrictList<DeselectableSharedItemWrapper<E>> wrap(@NotNull String notSelectedItemLabel,
                @NotNull IterableWithSize<E> items) {
            StrictListImpl<DeselectableSharedItemWrapper<E>> result = new StrictListImpl<DeselectableSharedItemWrapper<E>>();
            // Added before the loop so the NotSelected entry sits at index 0, which connect relies
            // on for a null selection; an empty input yields a one-entry list holding only it.
            result.add(new DeselectableSharedItemWrapper<E>(notSelectedItemLabel));
            for (E e : items) {
                result.add(new DeselectableSharedItemWrapper<E>(e));
            }
            return result.toImmutable();
        }
    }

    /**
     * extract model items from DeselectableSharedItemWrappers
     * @param items wrapped items
     * @return items without DeselectableSharedItemWrappers
     */
    @NotNull
    public static <E extends SharedItem> ReadOnlyStrictList<E> unwrapItems(
            @NotNull ReadOnlyStrictList<DeselectableSharedItemWrapper<E>> items) {
        StrictListImpl<E> result = new StrictListImpl<E>();
        for (DeselectableSharedItemWrapper<E> item : items) {
            // Skips the NotSelected entry wherever it sits: [NotSelected, A, B] gives [A, B], and
            // a list holding only NotSelected gives an empty list.
            if (!item.isNotSelected()) {
                result.add(ObjectUtils.notNull(item.getItem()));
            }
        }

        return result.toImmutable();
    }

    @Nullable
    public E getItem() {
        return item;
    }

    @Override
    @Nullable
    public String getIcon() {
        if (item != null) {
            return item.getIcon();
        }
        return null;
    }

    @Override
    @NotNull
    public String getLabel() {
        if (item != null) {
            return item.getLabel();
        }
        return ObjectUtils.notNull(label);
    }

    @Override
    @Nullable
    public String getTooltip() {
        if (item != null) {
            return item.getTooltip();
        }
        return tooltip;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, with null counting as 0; a wrapper of an item,
        // whose label and tooltip are null, hashes to 961 * (31 + item.hashCode()).
        result = prime * result + ((item == null) ? 0 : item.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((tooltip == null) ? 0 : tooltip.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals a plain
        // wrapper.
        if (getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("rawtypes")
        DeselectableSharedItemWrapper other = (DeselectableSharedItemWrapper) obj;
        if (item == null) {
            if (other.item != null) {
                return false;
            }
        }
        else if (!item.equals(other.item)) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        }
        else if (!label.equals(other.label)) {
            return false;
        }
        if (tooltip == null) {
            if (other.tooltip != null) {
                return false;
            }
        }
        else if (!tooltip.equals(other.tooltip)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // A wrapped item prints as the item itself; only the NotSelected entry prints its label
        // and tooltip.
        if (item != null) {
            return item.toString();
        }
        return new StringBuilder()
                .append("DeselectableSharedItemWrapper [")
                .append("label=").append(label).append(", ")
                .append("tooltip=").append(tooltip)
                .append("]").toString();
    }
}
