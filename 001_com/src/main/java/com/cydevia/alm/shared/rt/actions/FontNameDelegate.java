/*
 * Span delegate for font family: it sets or clears the family on a span, reads one family back,
 * and defaults to Arial.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.style.FontFamilyProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FontNameDelegate extends GenericFormattingActionImpl.GenericSpanBasedDelegateAdapter<String> {

    @NotNull
    @Override
    public HtmlElement updateElement(@NotNull HtmlElement span, @Nullable String value) {
        // Null clears the whole font-family property; any other value goes through setValue, then
        // the superclass update runs.
        FontFamilyProperty prop = span.getStyle().getFontFamily();
        if (value == null) {
            prop.clear();
        } else {
            prop.setValue(value);
        }
        return super.updateElement(span, value);
    }

    @Nullable
    @Override
    public String getDefaultValue() {
        return "Arial";
    }

    @Nullable
    @Override
    public String getValue(@NotNull HtmlElement element) {

        // Returns null when no family is stored. With several families, it returns whichever one
        // the set's iterator yields first.
        StrictHashSet<String> valuesSet = element.getStyle().getFontFamily().getValues();
        if (valuesSet.isEmpty()) {
            return null;
        }
        return valuesSet.iterator().next();
    }

}
