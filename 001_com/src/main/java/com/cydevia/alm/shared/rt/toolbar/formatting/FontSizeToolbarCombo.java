/*
 * Font-size combo for rich text: update builds a font-size action from the current selection's
 * formatter factory and hands it to the inherited update. select applies a chosen size by running
 * GenericFormattingPartCommand inside the model's execution context. Both paths get their action
 * from createAction, so it always comes from the selection of the context in hand.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingPartCommand;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.AbstractFontSizeToolbarCombo;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FontSizeToolbarCombo extends AbstractFontSizeToolbarCombo implements RichTextToolbarItem<CommonEventContextWithParts> {

    @NotNull
    private final CommonModel model;

    public FontSizeToolbarCombo(@NotNull CommonModel model) {
        this.model = model;
    }

    @NotNull
    private GenericFormattingAction<Integer> createAction(@NotNull CommonEventContextWithParts eventContext) {
        return eventContext.getSelection().getFormatterFactory().fontSize(eventContext);
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext) {
        update(createAction(eventContext));
    }

    @Override
    protected void select(@Nullable final Integer value) {
        // The action is rebuilt from the context passed to run rather than taken from the last
        // update, so it matches the selection when the command runs; value may be null.
        model.executeInContext().withFocusAndTimer(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                GenericFormattingPartCommand.execute(model, createAction(context), value);
            }
        });
    }

}
