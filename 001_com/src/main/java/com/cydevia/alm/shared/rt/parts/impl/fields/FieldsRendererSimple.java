/*
 * Renders fields inline as spans separated by commas, one span per field, each with an id made
 * from the prefix and the field id. The startFields flag chooses which user-defined set the
 * provider is asked for. The constructor's list is used when the provider returns null or has no
 * personal configuration.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.UserDefinedFieldsProvider;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;

public class FieldsRendererSimple implements FieldsRenderer {
    @NotNull private final Iterable<WorkItemFieldReference> fields;
    /**
     * The same flag is passed to getUserDefinedFields and to hasAnyDefinedField, so render and
     * areThereSome look at the same set.
     */
    private boolean startFields;

    public FieldsRendererSimple(@NotNull Iterable<WorkItemFieldReference> fields, boolean startFields) {
        this.fields = fields;
        this.startFields = startFields;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        boolean isSave = context.getRenderTarget() == RichTextRenderTarget.SAVE;
        // The SAVE target writes nothing, even when fields exist.
        if (isSave) {
            return;
        }

        boolean first = true;

        Iterable<WorkItemFieldReference> fieldsToRender = context.dle().userFieldsProvider()
                .getUserDefinedFields(startFields);
        // When the provider returns null, the constructor's list is rendered instead.
        if (fieldsToRender == null) {
            fieldsToRender = fields;
        }

        // A comma and a non-breaking space go before every field except the first; fields A, B and
        // C give "A, B, C" with non-breaking spaces after the commas.
        for (WorkItemFieldReference field : fieldsToRender) {
            if (first) {
                first = false;
            } else {
                builder.text(",");
                builder.nbsp();
            }

            renderField(builder, context, field);
        }
    }

    private void renderField(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull WorkItemFieldReference field) {
        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        // Without a field renderer, no span is written for the field.
        if (renderer != null) {
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().id(EDITOR_FIELD_ID_PREFIX + field.getFieldId());

            FieldsAtStart.setSpecialAttributes(span.attributes(), builder.context().browserType());

            renderer.renderFieldWithNA(span.append(), field);
        }
    }

    @Override
    public boolean areThereSome(@NotNull RichTextRenderingContext context) {
        UserDefinedFieldsProvider provider = context.dle().userFieldsProvider();
        // A personal configuration takes precedence and is asked about the set chosen by
        // startFields; otherwise only the constructor list's first element is checked.
        if (provider.hasPersonalConfiguration()) {
            return provider.hasAnyDefinedField(startFields);
        }
        return fields.iterator().hasNext();
    }
}
