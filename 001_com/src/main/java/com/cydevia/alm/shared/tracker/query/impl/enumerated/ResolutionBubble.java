/*
 * An enumerated bubble whose any and none states are labelled with the localized "resolved" and
 * "unresolved" strings. Without the not flag, those states are labelled directly through
 * getValueLabelPart. With the not flag, getLabelValuePart swaps them to the superclass's none and
 * any labels.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;

import org.jetbrains.annotations.NotNull;

public class ResolutionBubble extends EnumeratedBubble {

    public ResolutionBubble(@NotNull String fieldId, @NotNull String fieldLabel, @NotNull BubbleModelRequest modelRequest) {
        super(fieldId, fieldLabel, modelRequest);
    }

    @SuppressWarnings("unused")
    private ResolutionBubble() {
    }

    @Override
    @NotNull
    public Bubble myClone() {
        return new ResolutionBubble(fieldId, fieldLabel, modelRequest.myClone());
    }

    @Override
    protected Bubble createCompleteClone() {
        // myClone already clones the model request, so it doubles as the complete clone.
        return myClone();
    }

    @Override
    @NotNull
    protected String getLabelNone(@NotNull UiContext context) {
        return context.localization().getString("form.query.unresolved");
    }

    @Override
    @NotNull
    protected String getLabelAny(@NotNull UiContext context) {
        return context.localization().getString("form.query.resolved");
    }

    @Override
    @NotNull
    public String getLabel(@NotNull UiContext context, boolean rnd) {
        // A negated model takes the superclass label path, which in turn reaches the
        // getLabelValuePart override below.
        if (getModel().isNot()) {
            return super.getLabel(context, rnd);
        }

        if (getModel().isAny()) {
            return getValueLabelPart(context, rnd, getLabelAny(context));
        } else if (getModel().isNone()) {
            return getValueLabelPart(context, rnd, getLabelNone(context));
        } else {
            return super.getLabel(context, rnd);
        }
    }


    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        if (getModel().isNot()) {
            if (getModel().isAny()) {
                // super is used here so that EnumeratedBubble's label is used and not this class's
                // resolved/unresolved override; negated any shows the plain none label.
                return super.getLabelNone(context);
            } else if (getModel().isNone()) {
                return super.getLabelAny(context);
            }
        }
        return super.getLabelValuePart(context);
    }

}
