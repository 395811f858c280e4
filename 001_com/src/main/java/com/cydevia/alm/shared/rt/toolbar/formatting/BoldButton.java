/*
 * Bold toolbar button whose action comes from the selection's formatter factory for each context,
 * with the bold shortcut and a localised tooltip.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.dle.toolbar.FormattingToolbarButton;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class BoldButton extends FormattingToolbarButton {

    public BoldButton(@NotNull final CommonModel model) {
        super(model, Shortcuts.bold, "/cydevia/ria/images/dle/bold.png", model.getUiContext().localization().getString("richtext.toolbar.bold.tooltip"));
    }

    @Override
    protected @NotNull FormattingAction createAction(@NotNull final CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().bold(context);
    }
}
