/*
 * Renders the end-of-item fields as a non-editable table, with one row per field holding a label
 * cell and a value cell. It is built either from a field list or from an existing element. The
 * table appears only when areThereSomeFields is true and the target is not SAVE. The rows come
 * from the user-defined fields provider when it returns a list, otherwise from the constructor's
 * list.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.UserDefinedFieldsProvider;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FieldsAtEndTable implements FieldsAtEnd {
    private Iterable<WorkItemFieldReference> fields;
    private HtmlElement element;

    public FieldsAtEndTable(@NotNull Iterable<WorkItemFieldReference> fields) {
        this.fields = fields;
    }

    public FieldsAtEndTable(@NotNull HtmlElement element) {
        this.element = element;
    }

    @Override
    @Nullable
    public HtmlElement getElement() {
        return element;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        boolean isSave = context.getRenderTarget() == RichTextRenderTarget.SAVE;
        if (areThereSomeFields(context) && !isSave) {
            HtmlTagBuilder table = builder.tag().table();
            table.attributes().id(FieldsAtEnd.ID).className("cydevia-dle-workitem-fields-end-table")
                    .contentNotEditable();

            // Only the ROUNDTRIP target gets an inline margin and border on the table.
            if (context.getRenderTarget() == RichTextRenderTarget.ROUNDTRIP) {
                table.attributes().style("margin-left: 0px;border: 1px solid #CCCCCC;");
            }

            renderFields(table.append(), context);
        }
    }

    private void renderFields(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // The false argument asks for the same set that areThereSomeFields checks with
        // hasAnyDefinedField(false).
        Iterable<WorkItemFieldReference> fieldsToRender = context.dle().userFieldsProvider()
                .getUserDefinedFields(false);
        // If the provider returns null, the constructor's list is used instead. With the element
        // constructor that list is null too, so no rows are written.
        if (fieldsToRender == null) {
            fieldsToRender = fields;
        }

        if (fieldsToRender != null) {
            for (WorkItemFieldReference field : fieldsToRender) {
                renderField(builder, context, field);
            }
        }
    }

    private void renderField(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull WorkItemFieldReference field) {
        HtmlTagBuilder row = builder.tag().tr();
        renderFieldLabel(row.append(), context, field);
        renderFieldValue(row.append(), context, field);
    }

    private void renderFieldLabel(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull WorkItemFieldReference field) {
        // The label cell is written only when a field renderer is available. Without one, a row
        // holds just the value cell.
        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        if (renderer != null) {
            HtmlTagBuilder cell = builder.tag().td();
            cell.attributes().className("cydevia-dle-workitem-fields-end-table-label");

            FieldsAtStart.setSpecialAttributes(cell.attributes(), builder.context().browserType());

            cell.append().text(renderer.getFieldLabel(field));
        }
    }

    private void renderFieldValue(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull WorkItemFieldReference field) {
        HtmlTagBuilder cell = builder.tag().td();
        // Each value cell's id is the field id prefixed with EDITOR_FIELD_ID_PREFIX; a field id of
        // "status" gives "cydevia_editor_field=status".
        cell.attributes().id(FieldsRenderer.EDITOR_FIELD_ID_PREFIX + field.getFieldId())
                .className("cydevia-dle-workitem-fields-end-table-value");

        FieldsAtStart.setSpecialAttributes(cell.attributes(), builder.context().browserType());

        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        // Without a field renderer, the value cell is still created but left empty.
        if (renderer != null) {
            renderer.renderField(cell.append(), field);
        }
    }

    private boolean areThereSomeFields(@NotNull RichTextRenderingContext context) {
        UserDefinedFieldsProvider provider = context.dle().userFieldsProvider();

        // A personal configuration takes precedence: its answer is final even when the
        // constructor's list is not empty.
        if (provider.hasPersonalConfiguration()) {
            return provider.hasAnyDefinedField(false);
        }

        if (fields != null) {
            // Only checks whether the list has a first element, without iterating further.
            return fields.iterator().hasNext();
        }

        return element.hasChildNodes();
    }
}
