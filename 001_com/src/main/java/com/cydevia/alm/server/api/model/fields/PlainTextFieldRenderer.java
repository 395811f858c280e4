/*
 * Renders a plain-text field into HTML by passing the field's plain-text value to the builder as
 * text content, and takes everything else from the empty renderer base.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public class PlainTextFieldRenderer extends EmptyRenderer
{
    @NotNull
    private final PlainTextField field;

    public PlainTextFieldRenderer(@NotNull UiContext context, @NotNull PlainTextField field)
    {
        super(context);
        this.field = field;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder)
    {
        // The value goes in through text() rather than as tags, so the field's content is emitted
        // as text.
        builder.text(field.asPlainText());
    }
}
