/*
 * Word-iteration token for one comment marker that exposes the marker and clones with it.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import org.jetbrains.annotations.NotNull;

public interface RichTextCommentToken extends RichTextToken {

    @NotNull
    RichTextCommentMarker getComment();

    @NotNull
    RichTextCommentToken cloneToken();
}
