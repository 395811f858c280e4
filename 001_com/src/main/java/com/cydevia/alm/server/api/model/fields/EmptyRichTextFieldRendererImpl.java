/*
 * Rich text renderer that produces no content at all. It inherits empty HTML rendering and returns
 * an empty string for every render target, so callers that ask for target-specific HTML also get
 * nothing.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;

import org.jetbrains.annotations.NotNull;

public class EmptyRichTextFieldRendererImpl extends EmptyRenderer<RichTextFieldRenderer> implements RichTextFieldRenderer {

    public EmptyRichTextFieldRendererImpl(SharedContext context) {
        super(context);
    }

    @NotNull
    @Override
    public String htmlForTarget(@NotNull RichTextRenderTarget target) {
        return "";
    }
}
