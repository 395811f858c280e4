/*
 * Renderer for Comment that binds CommentBaseRenderer's self type to CommentRenderer.
 */
package com.cydevia.alm.shared.api.model.comment;

public interface CommentRenderer extends CommentBaseRenderer<CommentRenderer> {

    // Marker

}
