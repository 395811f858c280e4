package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Self-typed so each builder call returns the concrete renderer type.
 */
public interface CommentBaseRenderer<T extends CommentBaseRenderer> extends Renderer<T> {

    /**
     * Synonym to #withChildren().
     * Might be better reading if explicit argument written as #withChildren(true).
     *
     * @return "renderer extender" object with this renderer as the base
     */
    @NotNull
    T withChildren(boolean children);

    /**
     * Same as withChildren(true): render the comment together with its replies.
     */
    @NotNull
    T withChildren();

}
