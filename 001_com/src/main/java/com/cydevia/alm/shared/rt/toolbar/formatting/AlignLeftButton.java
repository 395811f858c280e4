/*
 * Popup toolbar button that applies left alignment through the selection's formatter factory, with
 * the left-align shortcut and a localised tooltip.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class AlignLeftButton extends FormattingToolbarPopupButton {

    public AlignLeftButton(@NotNull final CommonModel model) {
        super(model, Shortcuts.alignLeft, "/cydevia/ria/images/dle/align_left.png", model.getUiContext().localization().getString("richtext.toolbar.alignLeft.tooltip"));
    }

    @Override
    protected @NotNull FormattingAction createAction(@NotNull final CommonEventContextWithParts context) {
        return align(context);
    }

    /**
     * Shared with AlignmentArrowButton, which uses it both to pick its icon and as the only source
     * of the arrow's enabled state.
     */
    static @NotNull FormattingAction align(@NotNull final CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().alignLeft(context);
    }
}
