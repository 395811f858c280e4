/*
 * Popup toolbar button that applies right alignment through the selection's formatter factory,
 * with the right-align shortcut and a localised tooltip.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class AlignRightButton extends FormattingToolbarPopupButton {

    public AlignRightButton(@NotNull final CommonModel model) {
        super(model, Shortcuts.alignRight, "/cydevia/ria/images/dle/align_right.png", model.getUiContext().localization().getString("richtext.toolbar.alignRight.tooltip"));
    }

    @Override
    protected @NotNull FormattingAction createAction(@NotNull final CommonEventContextWithParts context) {
        return align(context);
    }

    /**
     * Package-visible and static so that AlignmentArrowButton can check whether right alignment is
     * toggled when it picks its icon.
     */
    static @NotNull FormattingAction align(@NotNull final CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().alignRight(context);
    }
}
