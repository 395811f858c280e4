/*
 * A generic bubble edited through a SqlBubbleEditor, built from the bubble's model, its text-field
 * label and its validation. The public constructor passes false for the custom flag, and clones
 * receive the result of model.myClone().
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import org.jetbrains.annotations.NotNull;

public class SqlBubble extends GenericBubble {

    public SqlBubble() {
    }

    public SqlBubble(@NotNull String fieldId, @NotNull String fieldLabel, boolean showAnyNone) {
        super(fieldId, fieldLabel, false, showAnyNone);
    }

    protected SqlBubble(@NotNull String fieldId, @NotNull String fieldLabel,
            @NotNull GenericBubbleModel model, boolean showAnyNone) {
        super(fieldId, fieldLabel, model, showAnyNone);
    }

    @Override
    protected GenericBubble createClone() {
        return new SqlBubble(fieldId, fieldLabel, (GenericBubbleModel) model.myClone(), showAnyNone);
    }

    @NotNull
    @Override
    protected SqlBubbleEditor generateEditor() {
        return new SqlBubbleEditor(context, model, getLabelForTextField(), validation);
    }

}
