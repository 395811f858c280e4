/*
 * Represents one toolbar command bound to the current selection. The caller asks isEnabled and
 * isToggled to render the button, then calls execute with the desired toggle state. FAKE is a
 * disabled, untoggled no-op with no range and no parts.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FormattingAction {

    FormattingAction FAKE = new FormattingAction() {
        @Override
        public boolean isToggled() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        @NotNull
        public ReadOnlyStrictList<CommonRichTextPart> getPartsForChange() {
            return ImmutableStrictList.EMPTY;
        }

        @Override
        public void execute(boolean toggled) {
            // empty
        }

        @Override
        public HtmlRange getRangeForSelection() {
            return null;
        }
    };

    boolean isEnabled();

    boolean isToggled();

    /**
     * The flag carries the toggle state to apply, so one action covers both switching a style on
     * and switching it off.
     */
    void execute(boolean toggled);

    @Nullable
    HtmlRange getRangeForSelection();

    /**
     * The wildcard lets implementations return lists of any CommonRichTextPart subtype, as FAKE
     * does with its empty list.
     */
    @NotNull
    ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange();
}
