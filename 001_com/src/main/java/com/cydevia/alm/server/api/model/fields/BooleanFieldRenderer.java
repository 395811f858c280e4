/*
 * Renders a boolean field as the localized word for yes or no, and writes nothing at all when the
 * field cannot be read.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public class BooleanFieldRenderer extends EmptyRenderer<BooleanFieldRenderer> {

    @NotNull
    private final BooleanField field;

    public BooleanFieldRenderer(@NotNull UiContext context, @NotNull BooleanField field) {
        super(context);
        this.field = field;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        if (field.can().read()) {
            // Read permission is checked before get(), so a value the user may not see produces
            // empty output rather than a word.
            builder.text(field.get() ? localization().getString("definition.yes") : localization().getString("definition.no"));
        }
    }

}
