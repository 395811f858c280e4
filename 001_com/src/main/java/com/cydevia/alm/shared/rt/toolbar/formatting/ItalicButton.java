/*
 * Italic toolbar button that passes the italic shortcut, icon and localized tooltip to its base.
 * Unlike the strike, underline, subscript and superscript buttons, it extends
 * FormattingToolbarButton directly and takes no callback.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.dle.toolbar.FormattingToolbarButton;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class ItalicButton extends FormattingToolbarButton {

    public ItalicButton(@NotNull CommonModel model) {
        super(model, Shortcuts.italic, "/cydevia/ria/images/dle/italic.png", model.getUiContext().localization().getString(
                "richtext.toolbar.italic.tooltip"));
    }

    @NotNull
    @Override
    protected FormattingAction createAction(@NotNull CommonEventContextWithParts context) {
        // A new action is built on each call from the given context's selection.
        return context.getSelection().getFormatterFactory().italic(context);
    }
}
