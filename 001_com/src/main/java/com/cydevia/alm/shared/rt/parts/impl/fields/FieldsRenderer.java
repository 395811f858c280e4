/*
 * Contract for a renderer that writes a set of fields into HTML and reports, through areThereSome,
 * whether it has anything to write. EDITOR_FIELD_ID_PREFIX is placed before a field id to form the
 * element id of each rendered field.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

public interface FieldsRenderer extends RichTextRenderable<HtmlContentBuilder> {
    String EDITOR_FIELD_ID_PREFIX = "cydevia_editor_field=";

    boolean areThereSome(@NotNull RichTextRenderingContext context);
}
