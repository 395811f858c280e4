/*
 * Popup toolbar button that applies centre alignment, using an action taken from the selection's
 * formatter factory for each context. It has the centre-align shortcut and a localised tooltip.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class AlignCenterButton extends FormattingToolbarPopupButton {

    public AlignCenterButton(@NotNull final CommonModel model) {
        super(model, Shortcuts.alignCenter, "/cydevia/ria/images/dle/align_center.png", model.getUiContext().localization().getString("richtext.toolbar.alignCenter.tooltip"));
    }

    @Override
    protected @NotNull FormattingAction createAction(@NotNull final CommonEventContextWithParts context) {
        return align(context);
    }

    /**
     * Package-visible and static so that AlignmentArrowButton can query the same action to see
     * whether centre alignment is toggled.
     */
    static @NotNull FormattingAction align(@NotNull final CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().alignCenter(context);
    }
}
