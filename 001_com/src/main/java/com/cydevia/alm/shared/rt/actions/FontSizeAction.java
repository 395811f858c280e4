/*
 * Handles font sizes in points: a delegate writes and reads a span's font size, and a shared list
 * of combo items holds one item per entry of RichTextStyledElement.DEFAULT_FONT_SIZES. getAllItems
 * builds both that list and the size-to-item map on its first call, so getItem needs getAllItems
 * to have run first. getValue turns an item back into its size by parsing the item's label.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FontSizeAction {

    @SuppressWarnings("hiding")
    static private ImmutableStrictList<SharedItem> items;
    @SuppressWarnings("hiding")
    static private Map<Integer, SharedItem> value2item;

    public static final class FontSizeDelegate extends GenericFormattingActionImpl.GenericSpanBasedDelegateAdapter<Integer> {
        @NotNull
        @Override
        public HtmlElement updateElement(@NotNull HtmlElement span, @Nullable Integer value) {
            LengthProperty property = span.getStyle().getFontSize();
            if (value == null) {
                property.clear();
            } else {
                // Sizes are always written in points, so 12 becomes a 12pt font size.
                property.setValue(value.doubleValue(), Unit.PT);
            }

            // The style is normalized after the change and before the superclass update.
            RichTextStyledElement.normalizeStyle(span);

            return super.updateElement(span, value);
        }

        @Nullable
        @Override
        public Integer getDefaultValue() {
            return 10;
        }

        @Nullable
        @Override
        public Integer getValue(@NotNull HtmlElement element) {
            LengthProperty property = element.getStyle().getFontSize();
            final Double propertyLength = property.getLength();
            // Only a defined size in points converts; other units give null. Fractions are cut
            // off, so 10.5pt reads as 10.
            if (property.isDefined() && property.getUnit() == Unit.PT && propertyLength != null) {
                return propertyLength.intValue();
            }
            return null;
        }

    }

    @NotNull
    static public ImmutableStrictList<SharedItem> getAllItems() {
        // Built once and then reused by every caller. Each label is the size as text, so 12 gets
        // the label "12".
        if (items == null) {
            StrictListImpl<SharedItem> temp = new StrictListImpl<SharedItem>();
            value2item = new HashMap<Integer, SharedItem>();
            for (int v : RichTextStyledElement.DEFAULT_FONT_SIZES) {
                SharedItem item = new SharedItemImpl<SharedItemImpl>(Integer.toString(v));
                temp.add(item);
                value2item.put(v, item);
            }
            items = temp.toImmutable();
        }
        return items;
    }

    @Nullable
    static public Integer getValue(@NotNull SharedItem item) {
        try {
            // Parses the label back to a number, so "12" gives 12. A label that is not an integer
            // gives null.
            return new Integer(item.getLabel());
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    static public SharedItem getItem(@Nullable Integer value) {
        // Null, or a size not in the list, gives null.
        return value2item.get(value);
    }

}
