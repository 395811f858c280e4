/*
 * Connects the background color button to the parts model. The action comes from the current
 * selection's formatter factory, and applying a color runs that action as a part command inside a
 * focused event context.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingPartCommand;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackgroundColorButton extends BackgroundColorButtonBase<CommonEventContextWithParts> {

    @NotNull
    private final CommonModel model;

    public BackgroundColorButton(@NotNull CommonModel model) {
        super(model.getUiContext());
        this.model = model;
    }

    @Override
    protected GenericFormattingAction<String> createAction(@NotNull CommonEventContextWithParts context) {
        return context.getSelection().getFormatterFactory().backgroundColor(context);
    }

    @Override
    protected void executeAction(@Nullable final String value) {
        // The action is created anew inside the focused context rather than reused, so it reflects
        // the selection at the moment the color is applied. A null value is passed through to the
        // command unchanged.
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {

            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                GenericFormattingPartCommand.execute(model, createAction(context), value);
            }
        });
    }

}
