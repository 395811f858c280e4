/*
 * Renders a string field as a text node holding the field's value.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public class StringFieldRenderer extends EmptyRenderer<StringFieldRenderer> {

    @NotNull
    private final StringField field;

    public StringFieldRenderer(@NotNull UiContext context, @NotNull StringField field) {
        super(context);
        this.field = field;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // Uses getIfCan rather than get; for a ProxyStringField this is the trimmed value, or an
        // empty string when nothing is stored.
        builder.text(field.getIfCan());
    }

}
