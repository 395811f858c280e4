/*
 * Placeholder generic formatting action that holds no value and does nothing. It is always
 * disabled, getValue and execute both return null, and no parts are reported for change.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FakeGenericFormattingAction<T> implements GenericFormattingAction<T> {
    @Nullable
    @Override
    public T getValue() {
        return null;
    }

    @Nullable
    @Override
    public HtmlRange execute(@Nullable T value) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        return ImmutableStrictList.EMPTY;
    }
}
