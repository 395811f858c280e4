/*
 * Applies a typed value, such as a colour, size or font name, to the current selection. getValue
 * reports the current value, and execute applies a new one and may return a range. FAKE is a
 * disabled implementation that returns null, false or an empty list.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GenericFormattingAction<T> {

    /**
     * FAKE is declared with the raw type, so the one instance can be returned for any T through an
     * unchecked conversion.
     */
    GenericFormattingAction FAKE = new GenericFormattingAction() {
        @Override
        @Nullable
        public Object getValue() {
            return null;
        }

        @Override
        @Nullable
        public HtmlRange execute(@Nullable Object value) {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        @NotNull
        public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
            return ImmutableStrictList.EMPTY;
        }
    };

    /**
     * A null result means no current value can be reported; FAKE always returns null here.
     */
    @Nullable
    T getValue();

    /**
     * The returned range may be null, as FAKE always returns, so callers must not rely on getting
     * one.
     */
    @Nullable
    HtmlRange execute(@Nullable T value);

    boolean isEnabled();

    @NotNull
    ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange();
}
