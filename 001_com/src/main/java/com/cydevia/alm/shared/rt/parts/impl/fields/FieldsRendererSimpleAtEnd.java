/*
 * Wraps another fields renderer so that its output lands at the end of the content, inside a span
 * followed by a clearing div. Nothing is written when the target is SAVE. For PDF targets the
 * fields are framed with bold brackets. Whether any fields exist is always answered by the wrapped
 * renderer.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Renders the fields at the end of the content, followed by a clearing div.
 */
public class FieldsRendererSimpleAtEnd implements FieldsRenderer {

    /**
     * Id given to the clearing div emitted after the fields, so other code can find that div by
     * id.
     */
    public static final String DIV_CLEAR_BOTH_ID = "cydevia_editor_clear_both";

    @NotNull
    private final FieldsRenderer renderer;

    public FieldsRendererSimpleAtEnd(@NotNull FieldsRenderer renderer) {
        this.renderer = renderer;
    }


    @Override
    public void render(
            @NotNull final HtmlContentBuilder target,
            @NotNull final RichTextRenderingContext context) {
        RichTextRenderTarget renderTarget = context.getRenderTarget();

        // For the SAVE target the method returns without writing anything, so saved content never
        // holds this end block.
        if (renderTarget != RichTextRenderTarget.SAVE) {
            HtmlTagBuilder innerDiv = target.tag().span();
            innerDiv.attributes()
                    .className("cydevia-dle-workitem-fields-end-inner");

            // PDF output gets a visible bold opening bracket, and the matching closing bracket is
            // added after the fields.
            if (renderTarget.isPdf()) {
                innerDiv.append().html("&nbsp;<b>[</b>");
            }

            // The wrapped renderer writes into the span's content, so its fields end up between
            // the optional PDF brackets.
            this.renderer.render(innerDiv.append(), context);

            if (renderTarget.isPdf()) {
                innerDiv.append().html("&nbsp;<b>]</b>");
            }

            // The clearing div is emitted as a sibling after the span, not inside it.
            HtmlTagBuilder clearBoth = target.tag().div();
            clearBoth.attributes()
                    .id(DIV_CLEAR_BOTH_ID)
                    .className("cydevia-dle-workitem-fields-end-clear");
        }
    }

    @Override
    public boolean areThereSome(@NotNull RichTextRenderingContext context) {
        return this.renderer.areThereSome(context);
    }

}
