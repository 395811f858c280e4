/*
 * Writes an HTML diff between two fields by rendering each into its own fragment and passing both
 * strings to the history renderer's diff. At render time the context given at construction is cast
 * to UiContext to read the high-contrast setting, so it must be a UiContext by then.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.portal.server.renderers.HistoryRenderer;

import org.jetbrains.annotations.NotNull;

public class TextFieldDifferencesRenderer extends EmptyRenderer {

    @NotNull
    private final Field oldField;
    @NotNull
    private final Field newField;

    public TextFieldDifferencesRenderer(@NotNull Field oldField, @NotNull Field newField, @NotNull SharedContext context) {
        super(context);
        this.oldField = oldField;
        this.newField = newField;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        String oldHtml = render(builder, oldField);
        String newHtml = render(builder, newField);
        builder.html(HistoryRenderer.getDiff(oldHtml, newHtml, new int[1], ((UiContext)context).uiMode().isHighContrast()));
    }

    @NotNull
    private String render(@NotNull HtmlContentBuilder parentBuilder, @NotNull Field field) {
        // A separate fragment builder for each field keeps each rendering out of the parent
        // output, so only the diff result is written to it.
        HtmlFragmentBuilder builder = parentBuilder.createNewFragmentBuilder();
        field.render().htmlTo(builder);
        return builder.toString();
    }
}
