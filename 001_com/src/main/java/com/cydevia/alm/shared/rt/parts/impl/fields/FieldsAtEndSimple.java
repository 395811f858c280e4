/*
 * Renders the end-of-item fields as a span carrying the shared end id. It is built either from a
 * FieldsRenderer or from an existing element, and each constructor sets only its own field. When a
 * renderer is present, it decides both whether the span appears and what goes inside it.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FieldsAtEndSimple  implements FieldsAtEnd {
    private HtmlElement element;
    private FieldsRenderer fieldsRenderer;

    public FieldsAtEndSimple(@NotNull FieldsRenderer fieldsRenderer) {
        this.fieldsRenderer = fieldsRenderer;
    }

    public FieldsAtEndSimple(@NotNull HtmlElement element) {
        this.element = element;
    }

    @Override
    @Nullable
    public HtmlElement getElement() {
        return element;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // With the SAVE target, or when there are no fields, nothing at all is written.
        boolean isSave = context.getRenderTarget() == RichTextRenderTarget.SAVE;

        if (areThereSomeFields(context) && !isSave) {
            HtmlTagBuilder span = builder.tag().span();

            span.attributes().id(ID)
                  .className("cydevia-dle-workitem-fields-end");

            // The span gets the same event-canceling and browser-dependent non-editable attributes
            // as the other field containers.
            FieldsAtStart.setSpecialAttributes(span.attributes(), builder.context().browserType());

            renderFields(span.append(), context);
        }
    }

    private void renderFields(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // With the element constructor there is no renderer, so the span is written empty even
        // when the element has children.
        if (fieldsRenderer != null) {
             fieldsRenderer.render(builder, context);
        }
    }

    private boolean areThereSomeFields(RichTextRenderingContext context) {
        if (fieldsRenderer != null) {
            return fieldsRenderer.areThereSome(context);
        }
        // Only the element constructor reaches this line, so here the element's child nodes decide
        // whether anything is shown.
        return element.hasChildNodes();
    }
}
