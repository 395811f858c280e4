/*
 * Strike-through button on the popup base: it passes the strike-through shortcut, icon and
 * localized tooltip to its base, and any callback set on it runs before the formatting.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class StrikeButton extends FormattingToolbarPopupButton {

    public StrikeButton(@NotNull CommonModel model) {
        super(model, Shortcuts.strikeThrough, "/cydevia/ria/images/dle/strike.png", model.getUiContext().localization().getString(
                "richtext.toolbar.strikeThrough.tooltip"));
    }

    @NotNull
    @Override
    protected FormattingAction createAction(@NotNull CommonEventContextWithParts context) {
        // Builds a new strike action from the given context's selection formatter factory.
        return context.getSelection().getFormatterFactory().strike(context);
    }
}
