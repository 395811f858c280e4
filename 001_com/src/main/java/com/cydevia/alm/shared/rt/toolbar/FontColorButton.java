/*
 * Font-color button for editors backed by a CommonModel. The action comes from the selection's
 * formatter factory. executeAction runs inside the model's focus context, where it builds a fresh
 * action from that context and executes it with the chosen value through
 * GenericFormattingPartCommand.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingPartCommand;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FontColorButton extends RichTextFontColorButtonBase<CommonEventContextWithParts> {
    @NotNull
    private final CommonModel model;

    public FontColorButton(@NotNull CommonModel model) {
        super(model.getUiContext());
        this.model = model;
    }

    @Override
    protected GenericFormattingAction<String> createAction(@NotNull CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().fontColor(context);
    }

    @Override
    protected void executeAction(@Nullable final String value) {
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts eventContext) {
                // The action is created from the context handed to run, not from the last update,
                // so it reflects the selection at execution time. A null value is passed on
                // unchanged.
                GenericFormattingPartCommand.execute(model, createAction(eventContext), value);
            }
        });
    }

}
