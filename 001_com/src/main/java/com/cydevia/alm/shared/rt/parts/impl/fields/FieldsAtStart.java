/*
 * Renders the start-of-item fields as a span with a fixed id. The span holds the rendered fields,
 * an optional " -" separator and always a trailing non-breaking space. Like FieldsAtEndSimple, it
 * is built either from a FieldsRenderer or from an existing element. The static is and SELECTOR
 * recognise that span in a node tree, and setSpecialAttributes is shared by the other field
 * containers and cells.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FieldsAtStart  implements RichTextRenderable<HtmlContentBuilder> {

    public static final String ID = "cydevia_editor_fields_container_start";
    /**
     * Wraps is() as a node selector, so searches for the start-field span go through the same
     * test.
     */
    public static final ModelNodeSelector<HtmlNode> SELECTOR = new ModelNodeSelector<HtmlNode>() {

        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return FieldsAtStart.is(node);
        }
    };

    private HtmlElement element;
    private FieldsRenderer fieldsRenderer;
    /**
     * The separator is on by default; setSeparatorIsRequired(false) drops only the " -", while the
     * non-breaking space is still added.
     */
    private boolean separatorIsRequired = true;


    public FieldsAtStart(@NotNull FieldsRenderer fieldsRenderer) {
        this.fieldsRenderer = fieldsRenderer;
    }

    public FieldsAtStart(@NotNull HtmlElement element) {
        this.element = element;
    }

    public void setSeparatorIsRequired(boolean separatorIsRequired) {
        this.separatorIsRequired = separatorIsRequired;
    }

    @Nullable
    public HtmlElement getElement() {
        return element;
    }

    public static boolean is(@NotNull HtmlNode node) {
        // A node matches only when it is a span and its id equals ID. Another tag carrying the
        // same id does not match.
        if (node.is().span() && ID.equals(node.getId())) {
            return true;
        }
        return false;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        boolean areThereSomeFields = areThereSomeFields(context);

        if (areThereSomeFields && context.getRenderTarget() != RichTextRenderTarget.SAVE) {
            HtmlTagBuilder span = builder.tag().span();

            span.attributes().id(ID).className("cydevia-dle-workitem-fields-start");

            // Only the ROUNDTRIP target makes the span bold with an inline style.
            if (context.getRenderTarget() == RichTextRenderTarget.ROUNDTRIP) {
                span.attributes().style("font-weight: bold;");
            }

            setSpecialAttributes(span.attributes(), builder.context().browserType());

            renderFields(span.append(), context);

            // For example, if the fields render as "A, B", the span ends up as "A, B -" followed
            // by a non-breaking space.
            if (separatorIsRequired) {
                span.append().text(" -");
            }

            span.append().nbsp();
        }
    }

    /**
     * Every container or cell passed in gets dleEventCanceling. Only non-Chrome browsers also get
     * contentNotEditable.
     */
    public static void setSpecialAttributes(@NotNull HtmlAttributesBuilder attributes, @NotNull BrowserType browserType) {
        attributes.dleEventCanceling();
        if (!browserType.isChrome()) {
            attributes.contentNotEditable();
        }
    }

    private void renderFields(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // With the element constructor there is no renderer, so the span holds only the separator
        // and the non-breaking space.
        if (fieldsRenderer != null) {
             fieldsRenderer.render(builder, context);
        }
    }

    private boolean areThereSomeFields(RichTextRenderingContext context) {
        if (fieldsRenderer != null) {
            return fieldsRenderer.areThereSome(context);
        }
        // Only the element constructor reaches this line, so the element's child nodes decide
        // whether the span is rendered.
        return element.hasChildNodes();
    }
}
