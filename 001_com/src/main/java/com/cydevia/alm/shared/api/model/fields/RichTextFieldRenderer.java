/*
 * Chainable rich text renderer; htmlForTarget returns non-null HTML for the given
 * RichTextRenderTarget on each call.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;

import org.jetbrains.annotations.NotNull;

public interface RichTextFieldRenderer extends Renderer<RichTextFieldRenderer> {

    @NotNull
    public String htmlForTarget(@NotNull RichTextRenderTarget target);
    
    
}
