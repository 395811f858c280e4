/*
 * Contract for the block of fields rendered at the end of a work item. ID is the element id that
 * implementations give that block, and getElement may return null.
 */
package com.cydevia.alm.shared.rt.parts.impl.fields;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderable;

import org.jetbrains.annotations.Nullable;

public interface FieldsAtEnd extends RichTextRenderable<HtmlContentBuilder> {
    String ID = "cydevia_editor_fields_container_end";

    @Nullable
    HtmlElement getElement();
}
