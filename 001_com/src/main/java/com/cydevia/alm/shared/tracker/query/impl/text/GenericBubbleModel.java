/*
 * Holds the text of a generic bubble on top of the any/none/not state kept by AbstractBubbleModel,
 * and notifies listeners each time the text is set. Empty text turns the model into an any query,
 * and non-empty text clears both any and none. Clones copy the text and then the base state.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubbleModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class GenericBubbleModel extends AbstractBubbleModel {

    protected String text;

    public GenericBubbleModel() {
        super();
    }

    public GenericBubbleModel(final boolean isCustom, final boolean defaultAny) {
        super(isCustom);
        any = defaultAny;
    }

    public GenericBubbleModel(final boolean isCustom) {
        // The single-argument form starts the model in the any state.
        this(isCustom, true);
    }

    public String getText() {
        return text;
    }

    public void setText(@NotNull final String text) {
        // Example: setText("") sets any to true, while setText("foo") sets any to false. none is
        // cleared in both cases before listeners are notified.
        any = JSSharedUtil.isEmptyString(text);
        none = false;
        this.text = text;
        fireNotification();
    }

    @Override
    protected void clearValue() {
        text = null;
    }

    /**
    * @category AbstractBubbleModel_Implementation
    */
    @Override
    protected @NotNull
    BubbleModel createClone() {
        return new GenericBubbleModel();
    }

    /**
    * @category AbstractBubbleModel_Implementation
    */
    @Override
    protected BubbleModel configureClone(@NotNull final BubbleModel model) {
        final GenericBubbleModel clone = (GenericBubbleModel)model;
        // The text is copied first, and the base class then copies its own state onto the same
        // clone.
        clone.text = text;
        return super.configureClone(clone);
    }
}
